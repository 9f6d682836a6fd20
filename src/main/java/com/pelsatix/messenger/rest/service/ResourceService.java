/*
 * Fetches stored resources by key from the private API, either as raw bytes through the inherited
 * REST helpers or as images loaded into an ImageView through a Picasso instance built on first
 * use. getPicasso builds that instance once, with an OkHttp client that adds client and token
 * headers to each request and caches responses on disk under the app cache directory. buildRestUri
 * is overridden so URLs built through it here point at the private API.
 */
package com.pelsatix.messenger.rest.service;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class ResourceService extends BaseRestService {

    /**
     * Created by the first getPicasso call and reused afterwards; the Context from that first call
     * is the one used to build it.
     */
    private Picasso picasso;

    private Picasso getPicasso(Context context) {
        if (picasso == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
                            Request original = chain.request();

                            Request request = original.newBuilder()
                                    .header("X-Pelsatix-Client", "android")
                                    .header("X-Pelsatix-Token", getClient().getAccessToken2())
                                    .build();

                            return chain.proceed(request);
                        }
                    })
                    .cache(new Cache(new File(context.getCacheDir().toString() + "/picasso-cache"), Integer.MAX_VALUE))
                    .build();

            Picasso.Builder builder = new Picasso.Builder(context);
            builder.downloader(new OkHttp3Downloader(client));
            picasso = builder.build();
        }
        return picasso;
    }

    @Override
    public UriComponentsBuilder buildRestUri(APIVersion version, String resourceUri) {
        return buildPrivateApiUri(version, resourceUri);
    }

    /**
     * Returns the resource body as bytes, rejecting a null key before any headers are built.
     */
    public byte[] resolvePrivateUri(String key) {
        ArgumentValidator.checkNotNull(key, "key");

        HttpHeaders headers = createTokenHeaders();

        HttpEntity<?> request = new HttpEntity<>(headers);

        return fetch(
                buildRestUri(APIVersion.V1, "resource/" + key)
                        .build().encode().toUri(), request, byte[].class);
    }

    public void showResource(Context context, String key, int desiredSize,
                             ImageView imageView) {
        getPicasso(context).invalidate(buildPrivateApiUri(APIVersion.V1, "profiles/icon").build().toUriString());

        // Loads asynchronously and resizes to a desiredSize square without any shape
        // transformation.
        getPicasso(context).load(buildPrivateApiUri(APIVersion.V1, "resource/" + key).build()
                .encode().toUriString())
                .resize(desiredSize, desiredSize).into(imageView);
    }
}
