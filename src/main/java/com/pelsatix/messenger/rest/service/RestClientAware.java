package com.pelsatix.messenger.rest.service;

/**
 * This interface provides the {@link RestClient} aware feature.
 */
public interface RestClientAware {

    /**
     * Sets the {@link RestClient}.
     *
     * @param client The client.
     */
    void setRestClient(RestClient client);
}
