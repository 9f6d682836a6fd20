/*
 * Loads, reshapes and caches profile images through a Picasso instance built on first use, and
 * sends profile, version and avatar-upload requests through the REST helpers inherited from
 * BaseRestService. Each image method builds its URL with buildPrivateApiUri and gets the shared
 * Picasso from getPicasso. It then adds resize, a shape transformation and optional cache policies
 * before loading into a view or Target asynchronously, or blocking with get. The Picasso instance
 * is created once per service object and then reused. The other methods build token headers, wrap
 * any body in an HttpEntity and pass the encoded URI to invoke, submit, retrieve or query.
 */
package com.pelsatix.messenger.rest.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.CircleTransformation;
import com.pelsatix.messenger.rest.RoundedCornersTransformation;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.ProfileVersions;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class ProfileImageService extends BaseRestService {

    private static final TaggedLogger LOG = TaggedLogger.forClass(ProfileImageService.class);

    /**
     * Built by the first getPicasso call and kept for the life of this service; it stays null
     * until an image method runs.
     */
    private Picasso picasso;

    /**
     * Returns the cached Picasso, creating it on the first call with an OkHttp client whose
     * interceptor adds headers to each image request and whose disk cache lives under the app
     * cache directory; later calls ignore their Context argument.
     */
    private Picasso getPicasso(Context context) {
        if (picasso == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
                            Request original = chain.request();

                            // The token is read from the client on each request, so images fetched
                            // after the token changes carry the current value rather than one
                            // captured when the client was built.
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
            // OkHttp3Downloader routes Picasso's downloads through the client above, which is how
            // the headers and the disk cache apply to image loads.
            builder.downloader(new OkHttp3Downloader(client));
            picasso = builder.build();
        }
        return picasso;
    }

    /**
     * Loads initial icon.
     *
     * @param context     The Current Context.
     * @param initial     The Initial.
     * @param colorHex    The Color-Hex.
     * @param talkType    The Talk Type.
     * @param desiredSize Desired Size.
     */
    public void loadInitialIcon(Context context, String initial, String colorHex, TalkType talkType,
                                int desiredSize, Target bitmapTarget) {
        // Evicts Picasso's memory-cached entry for the plain icon URL, without query parameters,
        // before the parameterised load below.
        getPicasso(context).invalidate(buildPrivateApiUri(APIVersion.V1, "profiles/icon").build().toUriString());
        // The initial and color go in as query parameters and are encoded, so characters not
        // allowed in a query are percent-escaped; the result is resized to a desiredSize square.
        RequestCreator requestCreator = getPicasso(context).load(buildPrivateApiUri(
                APIVersion.V1, "profiles/icon")
                .queryParam("initial", initial)
                .queryParam("color", colorHex)
                .build().encode().toUriString()).resize(desiredSize, desiredSize);
        // Shape follows the talk type: SUC gets a circle of radius desiredSize / 2 (for 96 px,
        // 48), MUC gets rounded corners of desiredSize / 8 (for 96 px, 12), and any other type,
        // including null, is left unshaped.
        if (TalkType.SUC == talkType) {
            requestCreator.transform(new CircleTransformation(desiredSize / 2, 0, 2));
        } else if (TalkType.MUC == talkType) {
            requestCreator.transform(new RoundedCornersTransformation(desiredSize / 8, 0, 2));
        }
        // Loads asynchronously and hands the bitmap to bitmapTarget; callers must keep a strong
        // reference to the Target because Picasso holds targets weakly.
        requestCreator.into(bitmapTarget);
    }

    /**
     * Synchronously loads the avatar for jid as a desiredSize square and returns null when the
     * load throws IOException.
     */
    public Bitmap fetchAvatarBitmap(Context context, String jid, int desiredSize, int errorResource) {
        RequestCreator requestCreator = getPicasso(context).load(
                buildPrivateApiUri(APIVersion.V1, "profiles/images/avatar/" + jid).build().toUriString()).resize(desiredSize, desiredSize).placeholder(errorResource);
        // A jid containing "@muc" is treated as a group and gets rounded corners; any other jid
        // gets a circle.
        if (!jid.contains("@muc")) {
            requestCreator.transform(new CircleTransformation(desiredSize / 2, 0, 2));
        } else {
            requestCreator.transform(new RoundedCornersTransformation(desiredSize / 8, 0, 2));
        }

        try {
            return requestCreator.get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Like fetchAvatarBitmap, but the result is always circular whatever the jid, and caching can
     * be bypassed; returns null on IOException.
     */
    public Bitmap fetchAvatarBitmapWithCachePolicy(Context context, String jid, int desiredSize, boolean isNoCache) {
        RequestCreator requestCreator = getPicasso(context).load(
                buildPrivateApiUri(APIVersion.V1, "profiles/images/avatar/" + jid).build().toUriString()).resize(desiredSize, desiredSize);

        requestCreator.transform(new CircleTransformation(desiredSize / 2, 0, 2));

        // With isNoCache the memory cache is neither read nor written and the HTTP disk cache is
        // skipped, so the image is always downloaded again.
        if (isNoCache) {
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }

        // Blocks until the bitmap is fetched, so this must run off the main thread.
        try {
            return requestCreator.get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void showAvatar(Context context, String jid, ImageView imageView, int desiredSize,
                           int placeholderImageRes, boolean isNoCache, Callback callback) {
        RequestCreator requestCreator = getPicasso(context).load(
                buildPrivateApiUri(APIVersion.V1, "profiles/images/avatar/" + jid).build().toUriString()).resize(desiredSize, desiredSize).placeholder(placeholderImageRes);

        if (!jid.contains("@muc")) {
            requestCreator.transform(new CircleTransformation(desiredSize / 2, 0, 2));
        } else {
            requestCreator.transform(new RoundedCornersTransformation(desiredSize / 8, 0, 2));
        }

        // Same cache bypass as in fetchAvatarBitmapWithCachePolicy.
        if (isNoCache) {
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }

        requestCreator.into(imageView, callback);
    }

    /**
     * Only evicts the memory-cached avatar for jid and downloads nothing, so the next load of that
     * URL is served from disk or network.
     */
    public void prefetchAvatar(Context context, String jid) {
        getPicasso(context).invalidate(buildPrivateApiUri(APIVersion.V1, "profiles/images/avatar/" + jid).build().toUriString());
    }

    /**
     * Sends an authenticated request with no body to the avatar URL of jid and discards any
     * response; a null jid is rejected by ArgumentValidator before any request is built.
     */
    public void resolvePrivateUri(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");
        HttpHeaders httpHeaders = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(httpHeaders);
        invoke(buildPrivateApiUri(APIVersion.V1, "profiles/images/avatar/" + jid).build().encode().toUri(), request, null);
    }

    /**
     * Wraps the list of jids in a request body and submits it with token headers, returning the
     * ProfileVersions read from the response.
     */
    public ProfileVersions fetchProfileVersions(List<String> jids) {
        com.pelsatix.messenger.rest.json.Request.ProfileVersions profileVersions =
                new com.pelsatix.messenger.rest.json.Request.ProfileVersions();
        profileVersions.setJids(jids);

        HttpHeaders httpHeaders = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(profileVersions, httpHeaders);

        return submit(buildPrivateApiUri(APIVersion.V1, "profiles/versions").build().encode().toUri(), request, ProfileVersions.class);
    }

    /**
     * Encodes the bitmap as PNG and sends it as a single multipart part named "uploaded" to the
     * avatar URL for jid, using form headers that carry the token.
     */
    public void uploadAvatar(String jid, Bitmap bitmap) {
        HttpHeaders headers = createTokenFormHeaders();

        HttpHeaders partHeaders = new HttpHeaders();
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

            // Overriding getFilename gives the byte resource a filename, which a multipart writer
            // puts in the part's Content-Disposition so the part is sent as a file.
            org.springframework.core.io.ByteArrayResource resource = new org.springframework.core.io.ByteArrayResource(bos.toByteArray()) {
                @Override
                public String getFilename() {
                    return "uploaded";
                }
            };

            partHeaders.setContentType(MediaType.parseMediaType("image/png"));
            parts.add("uploaded", new HttpEntity<>(resource, partHeaders));
            bos.close();
        } catch (Exception e) {
        }

        HttpEntity<?> request = new HttpEntity<LinkedMultiValueMap<String, Object>>(parts, headers);
        URI uri = buildPrivateApiUri(APIVersion.V1, "profiles/images/avatar/" + jid).build().toUri();
        query(uri, request, null);
    }

    /**
     * Retrieves the Profile for jid; a version of zero or more is sent as a query parameter, for
     * example 3 gives "?version=3", while a negative one such as -1 leaves it out.
     */
    public Profile fetchProfile(String jid, int version) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "profiles/informations/" + jid);
        if (version >= 0) {
            builder.queryParam("version", version);
        }

        return retrieve(builder.build().encode().toUri(), request, Profile.class);
    }

    /**
     * Submits profile as the body with version always in the query, unlike fetchProfile, which
     * drops a negative version.
     */
    public void updateProfile(String jid, Profile profile, int version) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(profile, headers);
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "profiles/informations/" + jid);
        builder.queryParam("version", version);

        submit(builder.build().encode().toUri(), request, null);
    }

    /**
     * Same as updateProfile but also appends roomVersion, so version 2 and roomVersion 5 give
     * "?version=2&roomVersion=5".
     */
    public void updateProfileWithRoomVersion(String jid, Profile profile, int version, int roomVersion) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(profile, headers);
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "profiles/informations/" + jid);
        builder.queryParam("version", version);
        builder.queryParam("roomVersion", roomVersion);

        submit(builder.build().encode().toUri(), request, null);
    }
}
