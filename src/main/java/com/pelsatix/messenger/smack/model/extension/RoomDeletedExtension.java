package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the notice that a room was deleted. The element carries no data, so one instance serves.
 */
public final class RoomDeletedExtension extends SimpleExtension {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#delete";

    private static final String ELEMENT_NAME = "deleted";

    public static final RoomDeletedExtension INSTANCE = new RoomDeletedExtension();

    private RoomDeletedExtension() {
        super(ELEMENT_NAME, NAMESPACE, null);
    }

    public static boolean matches(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new FlagProvider(INSTANCE));
    }
}
