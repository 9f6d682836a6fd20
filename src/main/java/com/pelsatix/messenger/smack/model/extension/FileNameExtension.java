/*
 * Carries a message's file name as the text of a fileName element in the shared message namespace.
 * registerProvider installs a TextProvider whose create wraps the parsed text in a new instance.
 * getFileName reads that text back and gives null when the element is absent.
 */
package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the name of a message's file.
 */
public final class FileNameExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "fileName";

    public FileNameExtension(String value) {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, value);
    }

    /**
     * Returns null when the stanza has no such element.
     */
    public static String getFileName(Stanza stanza) {
        return getText(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new TextProvider() {
            @Override
            SimpleExtension create(String text) {
                // Each parsed element gets its own instance holding its text.
                return new FileNameExtension(text);
            }
        });
    }
}
