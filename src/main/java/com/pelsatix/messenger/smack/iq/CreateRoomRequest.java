/*
 * Serves as both the outgoing create request and the parsed reply for one broadcast namespace.
 * create sets only the name and type set, while the provider registered by register fills id and
 * name from the reply; getIQChildElementBuilder writes whichever of the two fields is set.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.xml.XmlParsers;

/**
 * IQ that creates a broadcast subject with a name, and reads the new subject's JID back from the
 * id attribute of the reply's query.
 */
public final class CreateRoomRequest extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/broadcast#create";

    private String id;

    private String name;

    protected CreateRoomRequest(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new CreateProvider());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Smack's optAttribute and optElement skip null values, so a request from create has no id
        // attribute and carries just the name element.
        xml.optAttribute("id", id);
        // Closes the start tag; it must follow every attribute and precede the child elements.
        xml.rightAngleBracket();
        xml.optElement("name", name);
        return xml;
    }

    public static CreateRoomRequest create(String name) {
        ArgumentValidator.checkNotNull(name, "name");

        CreateRoomRequest iq = new CreateRoomRequest("query", NAMESPACE);
        iq.setType(Type.set);
        iq.name = name;
        return iq;
    }

    private static final class CreateProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            // The reply gets a new object built with the same element name and namespace as
            // requests.
            CreateRoomRequest iq = new CreateRoomRequest("query", NAMESPACE);

            // id is read while the parser is still on the query start tag.
            iq.id = XmlParsers.readString(parser, null, "id");

            // Reads child tags until an end tag comes up; only a name child is stored.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                if ("name".equals(parser.getName())) {
                    iq.name = XmlParsers.readText(parser);
                }
            }
            return iq;
        }
    }
}
