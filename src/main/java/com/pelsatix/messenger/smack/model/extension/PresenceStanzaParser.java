/*
 * Reads and writes a members element that lists each member's JID and integer status as contact
 * children. MembersProvider, installed by registerProvider, turns each contact into a
 * PresenceMemberEntry and skips any other child. parse and matches look the element up on a
 * stanza. toXML writes the list back in the same shape, and getMembers exposes the list as stored.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readIntAttribute;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.skip;
import static org.xmlpull.v1.XmlPullParser.END_TAG;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the member states a room presence carries: one contact element per member, with its JID
 * and status.
 */
public final class PresenceStanzaParser implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#presence";

    private static final String ELEMENT_NAME = "members";

    /**
     * Never null, because the constructor checks it; empty when the element had no contact
     * children.
     */
    private final List<PresenceMemberEntry> members;

    public PresenceStanzaParser(List<PresenceMemberEntry> members) {
        checkNotNull(members, "members");
        this.members = members;
    }

    public static boolean matches(Stanza stanza) {
        return parse(stanza) != null;
    }

    /**
     * Returns null when the stanza has no members element.
     */
    public static PresenceStanzaParser parse(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        // The cast relies on MembersProvider producing this type for this element name and
        // namespace.
        return (PresenceStanzaParser) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new MembersProvider());
    }

    public List<PresenceMemberEntry> getMembers() {
        return members;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // An empty list still writes an open and a close members tag, with nothing in between.
        for (PresenceMemberEntry member : members) {
            xml.halfOpenElement("contact")
                    .optAttribute("jid", member.userJid)
                    .attribute("status", member.status)
                    .closeEmptyElement();
        }
        xml.closeElement(this);
        return xml.toString();
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * One member's JID and status.
     */
    public static final class PresenceMemberEntry {

        /**
         * Null when the contact element had no jid attribute.
         */
        private final String userJid;

        /**
         * The integer status from the contact's status attribute; its meaning is left to the
         * callers.
         */
        private final int status;

        public PresenceMemberEntry(String userJid, int status) {
            this.userJid = userJid;
            this.status = status;
        }

        public String getUserJid() {
            return userJid;
        }

        public int getStatus() {
            return status;
        }
    }

    private static class MembersProvider extends ExtensionElementProvider<PresenceStanzaParser> {

        @Override
        public PresenceStanzaParser parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {

            List<PresenceMemberEntry> members = new ArrayList<>();
            // Each pass starts on a child start tag; the members end tag ends the loop, so no
            // children gives an empty list.
            while (parser.nextTag() != END_TAG) {
                if ("contact".equals(parser.getName())) {
                    // The attributes are read before skip, because skip moves the parser past this
                    // start tag.
                    members.add(new PresenceMemberEntry(parser.getAttributeValue(null, "jid"),
                            readIntAttribute(parser, null, "status")));
                }
                // Runs for every child, contact or not, and leaves the parser on that child's end
                // tag, so the next nextTag reaches a sibling or the members end tag.
                skip(parser);
            }
            return new PresenceStanzaParser(members);
        }
    }
}
