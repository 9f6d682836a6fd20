package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for marking a message as sent by broadcast. The element carries no data, so one instance serves.
 */
public final class BroadcastExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "broadcast";

    public static final BroadcastExtension INSTANCE = new BroadcastExtension();

    private BroadcastExtension() {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, null);
    }

    public static boolean isBroadcast(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new FlagProvider(INSTANCE));
    }
}
