/*
 * Asks for room configuration with a get IQ listing room JIDs, and reads the reply's preference
 * elements into Preference objects. create sets the type and the room list. register installs
 * RoomsProvider, which builds a new instance and fills only preferences. So a parsed reply has a
 * null roomJids and a built request has a null preferences. getIQChildElementBuilder writes
 * whichever list is set, which is why it null-checks both.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.model.Preference;
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.xml.XmlParsers;

/**
 * IQ that asks for the configuration of the given rooms, one room element per JID. The reply
 * carries one preference element per setting: its key and enabled flag as attributes, its value
 * as text.
 */
public final class RoomsRequest extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/muc#rooms";

    /**
     * Set only by create; null on a parsed reply.
     */
    private List<String> roomJids;

    /**
     * Set only by the provider, to a list that stays empty when the reply has no preference
     * children.
     */
    private List<Preference> preferences;

    protected RoomsRequest(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new RoomsProvider());
    }

    public List<Preference> getPreferences() {
        return preferences;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Null on a parsed reply, so serializing one writes only its preferences.
        if (roomJids != null) {
            for (String roomJid : roomJids) {
                xml.halfOpenElement("room").attribute("jid", roomJid).closeEmptyElement();
            }
        }
        if (preferences != null) {
            for (Preference preference : preferences) {
                // The flag is written as 1 or 0, which matches the parser, where only 1 reads as
                // enabled.
                xml.halfOpenElement("preference")
                        .optAttribute("key", preference.getKey())
                        .attribute("enabled", preference.isEnabled() ? 1 : 0)
                        .rightAngleBracket();
                // optEscape escapes the value and writes nothing for null, which leaves an empty
                // preference element.
                xml.optEscape(preference.getValue());
                xml.closeElement("preference");
            }
        }
        return xml;
    }

    public static RoomsRequest create(List<String> roomJids) {
        ArgumentValidator.checkNotNull(roomJids, "roomJids");

        RoomsRequest iq = new RoomsRequest("query", NAMESPACE);
        iq.setType(Type.get);
        iq.roomJids = roomJids;
        return iq;
    }

    private static final class RoomsProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            RoomsRequest iq = new RoomsRequest("query", NAMESPACE);
            iq.preferences = new ArrayList<>();

            // Each pass starts on a child start tag; the query's end tag ends the loop.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                if ("preference".equals(parser.getName())) {
                    Preference preference = new Preference();
                    preference.setKey(XmlParsers.readString(parser, null, "key"));
                    // Any value other than 1, such as 0 or 2, gives a disabled preference.
                    preference.setEnabled(XmlParsers.readInt(parser, null, "enabled") == 1);
                    preference.setValue(XmlParsers.readText(parser));
                    iq.preferences.add(preference);
                } else {
                    // A room element has no children: one nextTag reaches its end tag.
                    parser.nextTag();
                }
            }
            return iq;
        }
    }
}
