package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the id of the stamp a message shows.
 */
public final class StampExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "stamp";

    public StampExtension(String value) {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, value);
    }

    /**
     * Returns null when the stanza has no such element.
     */
    public static String getStampId(Stanza stanza) {
        return getText(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new TextProvider() {
            @Override
            SimpleExtension create(String text) {
                return new StampExtension(text);
            }
        });
    }
}
