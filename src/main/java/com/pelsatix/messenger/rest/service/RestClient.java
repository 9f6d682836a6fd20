package com.pelsatix.messenger.rest.service;

import java.net.URI;

import org.springframework.http.HttpEntity;

/**
 * Performs REST requests and provides the current access token.
 */
public interface RestClient {

    <T> T delete(URI url, HttpEntity<?> request, Class<T> responseType);

    <T> T get(URI url, HttpEntity<?> request, Class<T> responseType);

    <T> T retrieve(URI url, HttpEntity<?> request, Class<T> responseType);

    /**
     * Returns the current access token2 for external usages.
     */
    String getAccessToken2();

    <T> T post(URI url, HttpEntity<?> request, Class<T> responseType);

    /**
     * Builds a URI from a path alone, without the API version argument that the service-level URI
     * helpers take.
     */
    URI toUri(String path);

    <T> T put(URI url, HttpEntity<?> request, Class<T> responseType);

    <T> T upload(URI url, HttpEntity<?> request, Class<T> responseType);
}
