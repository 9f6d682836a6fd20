package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for marking a room message as sent from the room's talk screen. The element carries no data, so one instance serves.
 */
public final class TalkExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "talk";

    public static final TalkExtension INSTANCE = new TalkExtension();

    private TalkExtension() {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, null);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new FlagProvider(INSTANCE));
    }
}
