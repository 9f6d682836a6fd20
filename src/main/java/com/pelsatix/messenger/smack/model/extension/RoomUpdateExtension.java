package com.pelsatix.messenger.smack.model.extension;

import com.pelsatix.messenger.smack.model.Room2;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the whole room, members included, sent as a groupchat message when it changed.
 */
public final class RoomUpdateExtension extends RoomElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#update";

    private RoomUpdateExtension(Room2 room, boolean canWithdraw) {
        super(NAMESPACE, room, canWithdraw);
    }

    public static boolean matches(Stanza stanza) {
        return from(stanza, NAMESPACE) != null;
    }

    /**
     * Returns null when the stanza has no such room element.
     */
    public static RoomUpdateExtension parse(Stanza stanza) {
        return (RoomUpdateExtension) from(stanza, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new RoomProvider() {
            @Override
            RoomElement create(Room2 room, boolean canWithdraw) {
                return new RoomUpdateExtension(room, canWithdraw);
            }
        });
    }
}
