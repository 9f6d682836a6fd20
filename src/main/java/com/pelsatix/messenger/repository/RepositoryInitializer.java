package com.pelsatix.messenger.repository;

/**
 * A store or repository that the app's component creates once and then hands its
 * RepositoryContext.
 */
public interface RepositoryInitializer {

    void initialize(RepositoryContext context);
}
