package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the JID of the member who spoke a room message.
 */
public final class SpeakerExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "speaker";

    private SpeakerExtension(String value) {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, value);
    }

    /**
     * Returns null when the stanza has no such element.
     */
    public static String getSpeakerJid(Stanza stanza) {
        return getText(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static boolean hasSpeaker(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new TextProvider() {
            @Override
            SimpleExtension create(String text) {
                return new SpeakerExtension(text);
            }
        });
    }
}
