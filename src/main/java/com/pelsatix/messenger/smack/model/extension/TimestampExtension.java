package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the server time of a message, in milliseconds since the epoch.
 */
public final class TimestampExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "timestamp";

    private TimestampExtension(String value) {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, value);
    }

    /**
     * Returns null when the stanza has no such element.
     */
    public static String getTimestamp(Stanza stanza) {
        return getText(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new TextProvider() {
            @Override
            SimpleExtension create(String text) {
                return new TimestampExtension(text);
            }
        });
    }
}
