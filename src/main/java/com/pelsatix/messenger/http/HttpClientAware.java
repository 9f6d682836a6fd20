/*
 * Lets an HttpClient be injected into a service after construction.
 */
package com.pelsatix.messenger.http;

public interface HttpClientAware {

    void setHttpClient(HttpClient httpClient);
}
