package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for marking a message as deleted. The element carries no data, so one instance serves.
 */
public final class DeletedExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "deleted";

    public static final DeletedExtension INSTANCE = new DeletedExtension();

    private DeletedExtension() {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, null);
    }

    public static boolean isDeleted(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, MESSAGE_NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new FlagProvider(INSTANCE));
    }
}
