/*
 * Sends a set-type cancel query, addressed to a room JID, with a member list and a version, and
 * reads a room version back from the reply. create checks its arguments, sets the room as
 * recipient, and stores the contacts and version that getIQChildElementBuilder hands to
 * StanzaXmlWriter.appendRoom. Once registered by register, CancelProvider sets only the version
 * and leaves contacts null.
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
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.smack.support.StanzaXmlWriter;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.xml.XmlParsers;

public final class MucCancelIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#cancel";

    private List<Member> contacts;

    private int version;


    protected MucCancelIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new CancelProvider());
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

    /**
     * Declares Exception because JidCreate.from throws XmppStringprepException for a malformed
     * room JID; the null checks come first, so a null argument fails before that.
     */
    public static MucCancelIq create(int version, String roomJid, List<Member> contacts) throws Exception {

        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        ArgumentValidator.checkNotNull(contacts, "contacts");

        MucCancelIq iq = new MucCancelIq("query", NAMESPACE);

        iq.setType(Type.set);

        iq.setTo(JidCreate.from(roomJid));

        iq.version = version;
        iq.contacts = contacts;

        return iq;
    }

    private static final class CancelProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            MucCancelIq iq = new MucCancelIq("query", NAMESPACE);

            // Only a room child changes the reply; if none arrives, version stays 0.
            while (parser.nextTag() != XmlPullParser.END_TAG) {

                String name = parser.getName();

                if ("room".equals(name)) {
                    iq.version = XmlParsers.readIntValue(parser, null, "version");
                }
            }
            // Parsed replies never set contacts, so getContacts returns null for them.
            return iq;
        }
    }
}
