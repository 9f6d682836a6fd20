/*
 * Base for the HTTP service classes: it holds an HttpClient injected through setHttpClient and
 * forwards request creation and response parsing to it, so subclasses only build parameters and
 * map status codes. setHttpClient must run before createRequest or readValue, because client
 * starts out null.
 */
package com.pelsatix.messenger.http;

import com.github.kevinsawicki.http.HttpRequest;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.Map;

public class BaseHttpService implements HttpClientAware {

    private HttpClient client;

    protected BaseHttpService() {
    }

    @Override
    public final void setHttpClient(HttpClient httpClient) {
        client = httpClient;
    }

    protected final HttpRequest createRequest(String relativeUri, Map<String, String> params) {
        ArgumentValidator.checkNotNull(relativeUri, "relativeUri");

        return client.createRequest(relativeUri, params);
    }

    protected final <T> T readValue(Class<? extends T> type, HttpRequest request) {
        ArgumentValidator.checkNotNull(type, "type");
        ArgumentValidator.checkNotNull(request, "request");

        return client.readValue(type, request);
    }

    protected final HttpClient getClient() {
        return client;
    }
}
