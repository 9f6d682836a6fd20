package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the server's return of a message this account sent. The element carries no data, so one instance serves.
 */
public final class ReturnExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "return";

    public static final ReturnExtension INSTANCE = new ReturnExtension();

    private ReturnExtension() {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, null);
    }

    public static boolean hasReturn(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new FlagProvider(INSTANCE));
    }
}
