package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the notice that a room operation failed. The element carries no data, so one instance serves.
 */
public final class RoomFailureExtension extends SimpleExtension {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#failure";

    private static final String ELEMENT_NAME = "failure";

    public static final RoomFailureExtension INSTANCE = new RoomFailureExtension();

    private RoomFailureExtension() {
        super(ELEMENT_NAME, NAMESPACE, null);
    }

    public static boolean matches(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new FlagProvider(INSTANCE));
    }
}
