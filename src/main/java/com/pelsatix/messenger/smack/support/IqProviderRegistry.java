package com.pelsatix.messenger.smack.support;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Provides IQ provider registration.
 */
public final class IqProviderRegistry {

    private IqProviderRegistry() {
    }

    /**
     * Registers a IQ provider for the {@code query} element of the specified {@code namespace}.
     *
     * @param namespace namespace.
     * @param provider  IQ provider.
     */
    public static void registerIQProvider(String namespace, IQProvider provider) {
        // Both arguments must be non-null.
        checkNotNull(namespace, "namespace");
        checkNotNull(provider, "provider");

        // Registers only for the "query" element, in the process-wide ProviderManager, so it
        // applies to every connection.
        ProviderManager.addIQProvider("query", namespace, provider);
    }
}
