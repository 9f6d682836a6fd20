package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for marking a message as sent by a bot. The element carries no data, so one instance serves.
 */
public final class BotExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "bot";

    public static final BotExtension INSTANCE = new BotExtension();

    private BotExtension() {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, null);
    }

    public static boolean isBot(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new FlagProvider(INSTANCE));
    }
}
