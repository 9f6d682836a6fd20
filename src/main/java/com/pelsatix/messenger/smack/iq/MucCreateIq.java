/*
 * Asks for a new room on the "muc." subdomain of a given domain and parses the created room from
 * the reply. create builds a private, non-searchable Room2 with owner, name and members.
 * getIQChildElementBuilder writes that room as a room element with owner and flag attributes, a
 * name child and one contact per member. Once registered by register, CreateProvider hands each
 * room child to RoomParser.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.model.Member;
import com.pelsatix.messenger.smack.model.Room2;
import com.pelsatix.messenger.smack.model.RoomParser;
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.smack.support.StanzaXmlWriter;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

public final class MucCreateIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#create";

    /**
     * Put in front of the domain: a domain of "example.org" addresses the query to
     * "muc.example.org".
     */
    private static final String DOMAIN_PREFIX = "muc.";

    private Room2 room;

    protected MucCreateIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new CreateProvider());
    }

    public Room2 getRoom() {
        return room;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        // room is null on a parsed reply that had no room child; such an instance writes an empty
        // query.
        if (room != null) {

            xml.halfOpenElement("room");
            xml.attribute("owner", room.getOwner());
            // The booleans are sent as numeric attributes, 1 for true and 0 for false.
            xml.attribute("isPublic", room.isPublic() ? 1 : 0);
            xml.attribute("isSearchable", room.isSearchable() ? 1 : 0);
            xml.rightAngleBracket();
            xml.element("name", room.getName());

            // members is not checked in create; a null or empty list writes no contact elements.
            if (CollectionChecks.isNotEmpty(room.getMembers())) {
                for (Member m : room.getMembers()) {
                    StanzaXmlWriter.appendContact(xml, m.getJid());
                }
            }

            xml.closeElement("room");
        }
        return xml;
    }

    public static MucCreateIq create(String domain, String owner, String roomName, List<Member> members) throws Exception {

        ArgumentValidator.checkNotNull(domain, "domain");
        ArgumentValidator.checkNotNull(owner, "ownerJid");
        ArgumentValidator.checkNotNull(roomName, "roomName");

        MucCreateIq iq = new MucCreateIq("query", NAMESPACE);

        iq.setType(Type.set);
        iq.setTo(JidCreate.from(DOMAIN_PREFIX + domain));

        iq.room = new Room2();
        iq.room.setOwner(owner);
        iq.room.setName(roomName);
        iq.room.setMembers(members);
        // Every room built here is private and not searchable; neither flag is exposed as a
        // parameter.
        iq.room.setPublic(false);
        iq.room.setSearchable(false);

        return iq;
    }

    private static final class CreateProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            MucCreateIq iq = new MucCreateIq("query", NAMESPACE);

            while (parser.nextTag() != XmlPullParser.END_TAG) {

                String name = parser.getName();

                if ("room".equals(name)) {
                    // If several room children arrive, the last one parsed is the one getRoom
                    // returns.
                    iq.room = RoomParser.parseRoom(parser);
                }
            }
            return iq;
        }
    }
}
