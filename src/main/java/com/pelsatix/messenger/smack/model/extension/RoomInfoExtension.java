package com.pelsatix.messenger.smack.model.extension;

import com.pelsatix.messenger.smack.model.Room2;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the room notice of a changed name, owner or setting, sent as a groupchat message.
 */
public final class RoomInfoExtension extends RoomElement implements RoomUpdate {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#info";

    private RoomInfoExtension(Room2 room, boolean canWithdraw) {
        super(NAMESPACE, room, canWithdraw);
    }

    public static boolean matches(Stanza stanza) {
        return from(stanza, NAMESPACE) != null;
    }

    /**
     * Returns null when the stanza has no such room element.
     */
    public static RoomInfoExtension parse(Stanza stanza) {
        return (RoomInfoExtension) from(stanza, NAMESPACE);
    }

    public int getVersion() {
        return getRoom().getVersion();
    }

    public String getOwner() {
        return getRoom().getOwner();
    }

    public String getName() {
        return getRoom().getName();
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new RoomProvider() {
            @Override
            RoomElement create(Room2 room, boolean canWithdraw) {
                return new RoomInfoExtension(room, canWithdraw);
            }
        });
    }
}
