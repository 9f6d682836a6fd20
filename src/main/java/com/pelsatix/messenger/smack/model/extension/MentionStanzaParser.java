/*
 * Wraps the room element of a room presence through RoomElement, which holds the Room2 and
 * canWithdraw flag that its RoomProvider builds. This class supplies only its namespace, and reads
 * the version, owner, name and members from the held room. registerProvider hooks create into a
 * RoomProvider, so parsed elements in this namespace come back as this type, which parse then
 * casts.
 */
package com.pelsatix.messenger.smack.model.extension;

import com.pelsatix.messenger.smack.model.Member;
import com.pelsatix.messenger.smack.model.Room2;

import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Parses the room a room presence carries: its version, owner, name and members.
 */
public final class MentionStanzaParser extends RoomElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#room";

    private MentionStanzaParser(Room2 room, boolean canWithdraw) {
        super(NAMESPACE, room, canWithdraw);
    }

    public static boolean matches(Stanza stanza) {
        // True exactly when parse would return a non-null element.
        return from(stanza, NAMESPACE) != null;
    }

    /**
     * Returns null when the stanza has no such room element.
     */
    public static MentionStanzaParser parse(Stanza stanza) {
        // The cast holds because registerProvider makes the provider create this type for this
        // namespace.
        return (MentionStanzaParser) from(stanza, NAMESPACE);
    }

    public List<Member> getMembers() {
        return getRoom().getMembers();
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
                // The provider calls create, so the subclass decides the concrete type while
                // RoomProvider reads the room.
                return new MentionStanzaParser(room, canWithdraw);
            }
        });
    }
}
