package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the MIME type of a message's content.
 */
public final class MimeTypeExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "mimetype";

    public MimeTypeExtension(String value) {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, value);
    }

    /**
     * Returns null when the stanza has no such element.
     */
    public static String getMimeType(Stanza stanza) {
        return getText(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new TextProvider() {
            @Override
            SimpleExtension create(String text) {
                return new MimeTypeExtension(text);
            }
        });
    }
}
