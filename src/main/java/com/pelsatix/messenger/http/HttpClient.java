/*
 * Contract for sending HTTP requests built from a relative URI and parameters, as plain, form or
 * multipart with one file stream, and for parsing a response into a type.
 */
package com.pelsatix.messenger.http;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.InputStream;
import java.util.Map;

public interface HttpClient {

    HttpRequest createRequest(String relativeUri, Map<?, ?> params);

    HttpRequest createPostRequest(String relativeUri, Map<?, ?> params);

    HttpRequest createMultipartRequest(String relativeUri, Map<?, ?> params, String name, String filename, String contentType, InputStream stream);

    <T> T readValue(Class<T> type, HttpRequest request);
}
