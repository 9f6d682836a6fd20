/*
 * Sends a set-type invite query to a room with a version and members, and parses the reply's room
 * into a version and a list of Member entries. create sets the recipient, version and contacts,
 * and writing them is left to StanzaXmlWriter.appendRoom. Once registered by register,
 * InviteProvider walks the query children. parseRoom reads the version and each contact,
 * parseContact turns a contact's attributes into a Member, and parse then makes the list
 * unmodifiable, or empty when there are no contacts.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.model.Member;
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.smack.support.StanzaXmlWriter;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.xml.XmlParsers;
import com.pelsatix.messenger.xml.XmlPullParserUtils;

public final class MucInviteIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#invite";

    private List<Member> contacts;

    private int version;

    protected MucInviteIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new InviteProvider());
    }

    public List<Member> getContacts() {
        return contacts;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        StanzaXmlWriter.appendRoom(xml, contacts, version);
        return xml;
    }

    public int getVersion() {
        return version;
    }

    public static MucInviteIq create(int version, String roomJid, List<Member> contacts) throws Exception {

        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        ArgumentValidator.checkNotNull(contacts, "contacts");

        MucInviteIq iq = new MucInviteIq("query", NAMESPACE);

        iq.setType(Type.set);
        iq.setTo(JidCreate.from(roomJid));

        iq.version = version;
        iq.contacts = contacts;

        return iq;
    }

    private static final class InviteProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            MucInviteIq iq = new MucInviteIq("query", NAMESPACE);

            // When there are several room children, their contacts all go into one list and the
            // version is taken from the last room.
            while (parser.nextTag() != XmlPullParser.END_TAG) {

                String name = parser.getName();

                if ("room".equals(name)) {
                    parseRoom(iq, parser);
                }
            }

            // parseRoom builds a mutable ArrayList; wrapping it here keeps callers of getContacts
            // from changing it, and no contacts gives an empty list instead of null.
            if (iq.contacts == null) {
                iq.contacts = Collections.emptyList();
            } else {
                iq.contacts = Collections.unmodifiableList(iq.contacts);
            }

            return iq;
        }

        private void parseRoom(MucInviteIq iq, XmlPullParser parser) throws XmlPullParserException, IOException {

            parser.require(XmlPullParser.START_TAG, null, "room");

            iq.version = XmlParsers.readIntValue(parser, null, "version");

            // The loop stops on the room end tag, which lets the outer loop in parse move on to
            // the next query child.
            while (parser.nextTag() != XmlPullParser.END_TAG) {

                String name = parser.getName();

                if ("contact".equals(name)) {

                    Member member = parseContact(parser);

                    if (iq.contacts == null) {
                        iq.contacts = new ArrayList<>();
                    }
                    iq.contacts.add(member);
                    // A contact must have no children: nextTag has to reach the contact end tag
                    // directly, or require throws.
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "contact");
                } else {
                    // Any other child is handed to XmlPullParserUtils.skip, so the loop resumes at
                    // the next sibling.
                    XmlPullParserUtils.skip(parser);
                }
            }
        }

        /**
         * Reads only the attributes of the current contact start tag; the caller then advances to
         * the contact end tag.
         */
        private Member parseContact(XmlPullParser parser) throws IOException {

            String jid = XmlParsers.readString(parser, null, "jid");
            int status = XmlParsers.readInt(parser, null, "status");
            int affiliation = XmlParsers.readInt(parser, null, "affiliation");
            int role = XmlParsers.readInt(parser, null, "role");

            String name = parser.getAttributeValue(null, "name");
            String kana = parser.getAttributeValue(null, "kana");
            // The organizationId and title attributes fill the member's organization id and title.
            String workplaceId = parser.getAttributeValue(null, "organizationId");
            String workplaceName = parser.getAttributeValue(null, "title");
            int itRobot = XmlParsers.readInt(parser, null, "isBot");

            Member member = new Member();

            member.setJid(jid);
            member.setStatus(status);
            member.setAffiliation(affiliation);
            member.setRole(role);
            member.setName(name);
            member.setKana(kana);
            member.setOrganizationId(workplaceId);
            member.setTitle(workplaceName);

            // The isBot value decides the bot flag in the same way that it decides the enabled
            // flag in the contact list parser.
            member.setBot(StanzaXmlWriter.isVersionOne(itRobot));

            return member;
        }
    }
}
