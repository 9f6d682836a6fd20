/*
 * Sends a set-type broadcast query with a subject, a body, a MIME type extension and a list of
 * receivers, and parses the server's reply for a broadcast id. create checks its arguments, gives
 * the stanza a random UUID id, and stores the fields that getIQChildElementBuilder writes out.
 * BroadcastProvider, once registered by register, reads bid and then walks the timestamp and date
 * children.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.smack.support.StanzaXmlWriter;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.xml.XmlParsers;

public final class BroadcastIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/broadcast";

    private String bid;

    private String timestamp;

    private String subjectId;

    private String subjectName;

    private String body;

    private List<String> receivers;


    protected BroadcastIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new BroadcastProvider());
    }

    public String getBid() {
        return bid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Attributes have to be written before rightAngleBracket, while the opening query tag is
        // still open.
        xml.attribute("replay", "true");
        xml.rightAngleBracket();
        xml.element("subject", subjectName);
        xml.element("subjectId", subjectId);
        xml.element("body", body);
        // Each receiver becomes one contact element; an empty receiver list writes no contact
        // elements.
        for (String contact: receivers) {
            StanzaXmlWriter.appendContact(xml, contact);
        }
        return xml;
    }


    /**
     * type is a MIME type that goes into a MimeTypeExtension, not an IQ type. Every argument is
     * checked for null before the IQ is built, so a bad call fails before any object exists.
     */
    public static BroadcastIq create(String subjectId, String subjectName, String type, String body, List<String> receiverJids) {

        ArgumentValidator.checkNotNull(subjectId, "subjectId");
        ArgumentValidator.checkNotNull(subjectName, "subjectName");
        ArgumentValidator.checkNotNull(body, "body");
        ArgumentValidator.checkNotNull(type, "mimeType");
        ArgumentValidator.checkNotNull(receiverJids, "receiverJids");

        BroadcastIq iq = new BroadcastIq("query", NAMESPACE);

        // A fresh random UUID is used on every call, so two broadcasts built from identical
        // arguments still get distinct stanza ids.
        iq.setStanzaId(UUID.randomUUID().toString());

        iq.setType(Type.set);

        iq.subjectId = subjectId;
        iq.subjectName = subjectName;
        iq.body = body;
        iq.receivers = receiverJids;

        iq.addExtension(new MimeTypeExtension(type));

        return iq;
    }

    private static final class BroadcastProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            BroadcastIq iq = new BroadcastIq("query", NAMESPACE);

            // Read before the loop, while the parser is still on the query start tag where bid is
            // found.
            iq.bid = XmlParsers.readString(parser, null, "bid");

            while (parser.nextTag() != XmlPullParser.END_TAG) {

                String name = parser.getName();

                switch (name) {

                    case "timestamp": {
                        // The timestamp is kept as raw text, and require throws unless the parser
                        // ends on the timestamp end tag.
                        iq.timestamp = XmlParsers.readText(parser);
                        parser.require(XmlPullParser.END_TAG, null, "timestamp");
                        break;
                    }
                    case "date": {
                        // The date text is read only to move past the element.
                        XmlParsers.readText(parser);
                        parser.require(XmlPullParser.END_TAG, null, "date");
                        break;
                    }
                }
            }

            return iq;
        }
    }
}
