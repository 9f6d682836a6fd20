/*
 * Shared base for the room notices that differ only by namespace. Each subclass fixes its
 * namespace and pairs with a RoomProvider subclass whose create builds that subclass, so the
 * lookup in from returns the right concrete type. toXML writes a Room2 plus the canWithdraw flag,
 * and the provider reads the same shape back through RoomParser.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readFlagAttribute;

import com.pelsatix.messenger.smack.model.Member;
import com.pelsatix.messenger.smack.model.Room2;
import com.pelsatix.messenger.smack.model.RoomParser;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A room element in the given namespace, in the form {@link RoomParser#parseRoom} reads: the room
 * values as attributes, a name child and one contact child per member.
 */
abstract class RoomElement implements ExtensionElement {

    static final String ELEMENT_NAME = "room";

    /**
     * Smack picks the provider by element name plus this namespace, so the namespace alone tells
     * the notices apart.
     */
    private final String namespace;

    private final Room2 room;

    private final boolean canWithdraw;

    RoomElement(String namespace, Room2 room, boolean canWithdraw) {
        checkNotNull(room, "room");
        this.namespace = namespace;
        this.room = room;
        this.canWithdraw = canWithdraw;
    }

    /**
     * Returns null when the stanza has no room element in this namespace. The cast holds only if
     * the provider registered for that namespace builds a RoomElement.
     */
    static RoomElement from(Stanza stanza, String namespace) {
        checkNotNull(stanza, "stanza");
        return (RoomElement) stanza.getExtension(ELEMENT_NAME, namespace);
    }

    public Room2 getRoom() {
        return room;
    }

    public boolean isCanWithdraw() {
        return canWithdraw;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", room.getId());
        xml.optAttribute("owner", room.getOwner());
        // isPublic and isSearchable are always written, as 1 or 0, whereas canWithdraw further
        // down is written only when true.
        xml.attribute("isPublic", room.isPublic() ? 1 : 0);
        xml.attribute("isSearchable", room.isSearchable() ? 1 : 0);
        xml.optAttribute("date", room.getDate());
        xml.attribute("version", room.getVersion());
        xml.optBooleanAttribute("canWithdraw", canWithdraw);
        // Closes the start tag, so every attribute has to be written before this call and the
        // children after it.
        xml.rightAngleBracket();
        xml.optElement("name", room.getName());
        // A null member list writes no contact children, leaving only the optional name element.
        if (room.getMembers() != null) {
            for (Member member : room.getMembers()) {
                // Each member becomes an empty contact element. Status, affiliation, role, unread
                // and isBot are always present, while the other values appear only when they are
                // non-null.
                xml.halfOpenElement("contact")
                        .optAttribute("jid", member.getJid())
                        .attribute("status", member.getStatus())
                        .attribute("affiliation", member.getAffiliation())
                        .attribute("role", member.getRole())
                        .optAttribute("id", member.getId())
                        .optAttribute("name", member.getName())
                        .optAttribute("kana", member.getKana())
                        .optAttribute("organizationId", member.getOrganizationId())
                        .optAttribute("title", member.getTitle())
                        .attribute("unread", member.getUnread())
                        .attribute("isBot", member.isBot() ? 1 : 0)
                        .closeEmptyElement();
            }
        }
        xml.closeElement(this);
        return xml.toString();
    }

    /**
     * Reads canWithdraw while the parser is still on the room start tag, then the room itself.
     */
    abstract static class RoomProvider extends ExtensionElementProvider<RoomElement> {

        /**
         * Each subclass decides the concrete type here, which lets its static parse cast the
         * result of from.
         */
        abstract RoomElement create(Room2 room, boolean canWithdraw);

        @Override
        public RoomElement parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {
            boolean canWithdraw = readFlagAttribute(parser, null, "canWithdraw") != 0;
            return create(RoomParser.parseRoom(parser), canWithdraw);
        }
    }
}
