/*
 * Base for the REST service classes. It holds the RestClient, resolves endpoint roots through it
 * under /rest/<version>/ or /api/private/<version>/, builds the header sets, and forwards each
 * request to one client call through thin wrappers. Subclasses follow a fixed order: build
 * headers, wrap them with an optional body in an HttpEntity, extend a root builder with a path and
 * query, encode it to a URI, then call a wrapper. The client field is shared by every step and
 * must be set first.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.util.UriComponentsBuilder;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 基本的API接続処理を提供します.
 */
public class BaseRestService implements RestClientAware {

    /**
     * Only the two token header builders below set this header.
     */
    private static final String TOKEN_HEADER = "X-PelsaTix-Token";
    /**
     * All three header builders send CLIENT_ANDROID under this name.
     */
    private static final String CLIENT_HEADER = "X-PelsaTix-Client";
    private static final String CLIENT_ANDROID = "android";

    /**
     * Null until setRestClient runs. Every URI builder, token header builder and request wrapper
     * dereferences it, so calling them earlier throws NullPointerException; createHeaders is the
     * one builder that works without it.
     */
    private RestClient client;

    public BaseRestService() {
    }

    @Override
    public void setRestClient(RestClient client) {
        this.client = client;
    }

    /**
     * The six wrappers share one shape: reject a null uri through ArgumentValidator, then pass
     * uri, entity and responseType unchanged to a single client call. The pairs are fetch to get,
     * retrieve to retrieve, submit to post, send to put, query to upload and invoke to delete.
     * Neither entity nor responseType is checked, and several callers pass a null responseType.
     */
    protected <T> T fetch(URI uri, HttpEntity<?> entity, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");
        return client.get(uri, entity, responseType);
    }

    protected <T> T retrieve(URI uri, HttpEntity<?> entity, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");
        return client.retrieve(uri, entity, responseType);
    }

    protected <T> T submit(URI uri, HttpEntity<?> entity, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");
        return client.post(uri, entity, responseType);
    }

    protected <T> T send(URI uri, HttpEntity<?> entity, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");
        return client.put(uri, entity, responseType);
    }

    protected <T> T query(URI uri, HttpEntity<?> entity, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");
        return client.upload(uri, entity, responseType);
    }

    protected <T> T invoke(URI uri, HttpEntity<?> entity, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");
        return client.delete(uri, entity, responseType);
    }

    /**
     * Resolves "/rest/" + the version's value + "/" through the client and appends relativeUri to
     * that path. For example, a base ending in /rest/<v>/ plus "rooms" gives /rest/<v>/rooms.
     * Callers add query parameters to the returned builder afterwards.
     */
    protected UriComponentsBuilder buildRestUri(APIVersion apiVersion, String relativeUri) {
        ArgumentValidator.checkNotNull(relativeUri, "relativeUri");
        ArgumentValidator.checkNotNull(apiVersion, "apiVersion");

        URI uri = resolveUri("/rest/" + apiVersion.getValue() + "/");
        // If the client resolves no base URI, only the relative path is parsed, so the request has
        // no host and no version prefix. A parse failure is rethrown as an unchecked exception.
        if (uri != null) {
            return UriComponentsBuilder.fromUri(uri).path(relativeUri);
        } else {
            try {
                return UriComponentsBuilder.fromUriString(relativeUri);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Multipart variant of createTokenHeaders: it sets the same token and client headers, with
     * content type multipart/form-data instead of JSON.
     */
    protected HttpHeaders createTokenFormHeaders() {
        String token = client.getAccessToken2();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set(TOKEN_HEADER, token);
        headers.set(CLIENT_HEADER, CLIENT_ANDROID);
        return headers;
    }

    /**
     * Used where no token is sent; it reads nothing from the client.
     */
    protected HttpHeaders createHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(CLIENT_HEADER, CLIENT_ANDROID);
        return headers;
    }

    /**
     * Reads the token from the client on every call, so each request carries whatever token the
     * client holds at that moment.
     */
    protected HttpHeaders createTokenHeaders() {
        String token = client.getAccessToken2();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(TOKEN_HEADER, token);
        headers.set(CLIENT_HEADER, CLIENT_ANDROID);
        return headers;
    }

    /**
     * Works like buildRestUri but is rooted at /api/private/<v>/ and goes through
     * resolvePrivateUri, which can change the port. There is no relative-only fallback. A
     * URISyntaxException from rebuilding the URI is rethrown unchecked.
     */
    protected UriComponentsBuilder buildPrivateApiUri(APIVersion apiVersion, String relativeUri) {
        ArgumentValidator.checkNotNull(relativeUri, "relativeUri");
        ArgumentValidator.checkNotNull(apiVersion, "apiVersion");
        String token = "/api/private/" + apiVersion.getValue() + "/";
        try {
            URI uri = resolvePrivateUri(token);
            return UriComponentsBuilder.fromUri(uri).path(relativeUri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * buildRestUri treats a null result from here as having no base URI.
     */
    private URI resolveUri(String uri) {
        return client.toUri(uri);
    }

    /**
     * Returns the field as it is, so subclasses see null until setRestClient has run.
     */
    protected RestClient getClient() {
        return client;
    }

    private URI resolvePrivateUri(String uri) throws URISyntaxException {
        URI uri2 = client.toUri(uri);
        String checkUri = uri2.toString();
        // The private API is reached on port 9080 when the base URI uses port 8443, with the base
        // URI's scheme
        if (checkUri.contains(":8443")) {
            checkUri = checkUri.replace(":8443", ":9080");
        }
        // This constructor is where the URISyntaxException caught by buildPrivateApiUri comes
        // from.
        return new URI(checkUri);
    }
}
