package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for marking a room message as a system message. The element carries no data, so one instance serves.
 */
public final class SystemMessageExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "system";

    public static final SystemMessageExtension INSTANCE = new SystemMessageExtension();

    private SystemMessageExtension() {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, null);
    }

    public static boolean isSystemMessage(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new FlagProvider(INSTANCE));
    }
}
