/*
 * Sends an empty set-type decline query to a room JID. create checks the JID and sets it as
 * recipient, and getIQChildElementBuilder writes no content. Once registered by register,
 * DeclineProvider records only that a room element appeared, by storing an empty Room2, and reads
 * none of its attributes.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.model.Room2;
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class MucDeclineIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#decline";

    /**
     * Only the provider sets this field, so it is null on outgoing queries and on replies without
     * a room child.
     */
    private Room2 room;

    protected MucDeclineIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new DeclineProvider());
    }

    public Room2 getRoom() {
        return room;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The query element is sent empty.
        // Marks the query as empty so no end tag or children follow.
        xml.setEmptyElement();
        return xml;
    }

    /**
     * The null check runs before JidCreate.from, which throws XmppStringprepException when the JID
     * is malformed.
     */
    public static MucDeclineIq create(String roomJid) throws Exception {

        ArgumentValidator.checkNotNull(roomJid, "roomJid");

        MucDeclineIq iq = new MucDeclineIq("query", NAMESPACE);

        iq.setType(Type.set);

        iq.setTo(JidCreate.from(roomJid));

        return iq;
    }

    private static final class DeclineProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            MucDeclineIq iq = new MucDeclineIq("query", NAMESPACE);

            while (parser.nextTag() != XmlPullParser.END_TAG) {
                String name = parser.getName();

                if ("room".equals(name)) {
                    // The empty Room2 serves only as a marker: a non-null getRoom means the reply
                    // contained a room element.
                    iq.room = new Room2();
                }
            }
            return iq;
        }
    }
}
