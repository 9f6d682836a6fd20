/*
 * Builds and parses the set-type IQ whose query child registers a device as a terminal of an
 * account or unregisters it. The two-argument create makes an unregistration carrying only jid and
 * terminal id. The eight-argument create builds on it, turns remove off and adds the device
 * details. getIQChildElementBuilder writes the remove flag and then each non-null field as a child
 * element. The provider installed by register reads a query into a fresh instance, so
 * getTerminalId on a parsed reply gives the id the server sent.
 */
package com.pelsatix.messenger.smack.model.iq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.xml.XmlParsers;

/**
 * IQ that registers this device (model, OS, push id, app version and push service) as a terminal
 * of the account, or unregisters it, and reads the terminal id back from the reply.
 */
public final class TerminalIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/terminal";

    private String jid;

    private String terminalId;

    private String model;

    private String os;

    private String osVersion;

    private String pushId;

    private String appVersion;

    private String pushType;

    private boolean remove;

    /**
     * Protected, so outside subclasses instances come only from the two create methods or from the
     * provider.
     */
    protected TerminalIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new TerminalProvider());
    }

    public String getTerminalId() {
        return terminalId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // An unregistration is marked on the query start tag, before rightAngleBracket.
        if (remove) {
            xml.attribute("remove", "true");
        }
        xml.rightAngleBracket();
        // Null values, such as the terminal id of a first registration, are left out.
        xml.optElement("jid", jid);
        xml.optElement("terminalId", terminalId);
        xml.optElement("model", model);
        xml.optElement("os", os);
        xml.optElement("osVersion", osVersion);
        xml.optElement("pushId", pushId);
        xml.optElement("appVersion", appVersion);
        xml.optElement("pushType", pushType);
        return xml;
    }

    public static TerminalIq create(String jid, String terminalId, String model, String os, String osVersion,
                                    String pushId, String appVersion, String pushType) {
        // Reuses the unregistration factory for the set type, jid and terminal id, so the next
        // line must turn remove off again or the registration would go out as remove="true".
        TerminalIq iq = create(jid, terminalId);
        iq.remove = false;
        iq.model = model;
        iq.os = os;
        iq.osVersion = osVersion;
        iq.pushId = pushId;
        iq.appVersion = appVersion;
        iq.pushType = pushType;
        return iq;
    }

    /**
     * Unregisters the terminal.
     */
    public static TerminalIq create(String jid, String terminalId) {
        // Every request is a set; callers get no way to send a get.
        TerminalIq iq = new TerminalIq("query", NAMESPACE);
        iq.setType(Type.set);
        iq.jid = jid;
        iq.terminalId = terminalId;
        iq.remove = true;
        return iq;
    }

    private static final class TerminalProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            TerminalIq iq = new TerminalIq("query", NAMESPACE);
            // Only the exact value "true" marks a removal; a missing attribute or "1" gives false.
            iq.remove = "true".equals(parser.getAttributeValue(null, "remove"));

            // The loop ends at the first end tag nextTag lands on, so readText has to leave the
            // parser on each child's own end tag for the next child to be reached.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                String name = parser.getName();
                String text = XmlParsers.readText(parser);
                // Unknown child names are read and dropped; a repeated name keeps the text of its
                // last occurrence.
                switch (name) {
                    case "jid":
                        iq.jid = text;
                        break;
                    case "terminalId":
                        iq.terminalId = text;
                        break;
                    case "model":
                        iq.model = text;
                        break;
                    case "os":
                        iq.os = text;
                        break;
                    case "osVersion":
                        iq.osVersion = text;
                        break;
                    case "pushId":
                        iq.pushId = text;
                        break;
                    case "appVersion":
                        iq.appVersion = text;
                        break;
                    case "pushType":
                        iq.pushType = text;
                        break;
                }
            }
            return iq;
        }
    }
}
