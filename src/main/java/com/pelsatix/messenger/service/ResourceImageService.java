/*
 * Returns resource bytes cached under their REST URL. If a URL metadata record exists for that
 * URL, its stored bytes are returned; otherwise the bytes are fetched, stored with the current
 * time and returned. displayProfileImage instead hands the resource to the REST service for
 * display at the large profile image size.
 */
package com.pelsatix.messenger.service;

import android.content.Context;
import android.widget.ImageView;

import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.model.UrlMetadata;
import com.pelsatix.messenger.repository.UrlMetadataStore;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.service.ResourceService;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;

import java.util.Date;

public class ResourceImageService extends ServiceBase {

    private ResourceService getResourceRestService() {
        return getRestService(ResourceService.class);
    }

    private UrlMetadataStore getResourceDao() {
        return getManager(UrlMetadataStore.class);
    }

    public byte[] loadResource(final String resourceId) {

        // The V1 URI for resource/<id> is the cache key for both the lookup and the save.
        String urlString = getResourceRestService().buildRestUri(APIVersion.V1, "resource/" + resourceId).build().toUriString();
        Document metadata = getResourceDao().findMetadata(urlString);
        // Any stored record ends the lookup, whatever its thumbnail holds; nothing is refetched.
        if (metadata != null) {
            return metadata.getThumbnail();
        }

        byte[] resource = getResourceRestService().resolvePrivateUri(resourceId);

        UrlMetadata entity = new UrlMetadata(urlString, new Date());
        entity.setImage(resource);
        getResourceDao().saveMetadata(entity);
        return resource;
    }

    public void displayProfileImage(Context context, String resourceId, ImageView imageView) {
        getResourceRestService().showResource(context, resourceId, ProfileImage.Size.LARGE.getValue(), imageView);
    }
}
