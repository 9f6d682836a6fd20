/*
 * Holds the reader JID and timestamp of a relayed read marker, both as the raw attribute strings.
 * ReadProvider, installed by registerProvider, builds an instance from the start tag's attributes.
 * parse looks the element up on a stanza, and matches tests whether it is there. toXML writes the
 * same two attributes on an empty element. The element name and namespace equal those of
 * ChatMarkerExtension, so incoming markers of that shape are parsed into this type.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the read marker the server relays to a room: the element {@link ChatMarkerExtension}
 * sends, with the reader's JID and the time read (milliseconds since the epoch) as attributes.
 */
public final class MessageStanzaParser implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/mucread";

    private static final String ELEMENT_NAME = "read";

    private final String userJid;

    /**
     * Kept as the attribute string with no conversion to a number; null when the attribute is
     * absent.
     */
    private final String timestamp;

    public MessageStanzaParser(String userJid, String timestamp) {
        this.userJid = userJid;
        this.timestamp = timestamp;
    }

    public static boolean matches(Stanza stanza) {
        // Goes through parse, so parse's null check on the stanza applies here too.
        return parse(stanza) != null;
    }

    /**
     * Returns null when the stanza has no read marker.
     */
    public static MessageStanzaParser parse(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return (MessageStanzaParser) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new ReadProvider());
    }

    public String getUserJid() {
        return userJid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // There is no rightAngleBracket, so closeEmptyElement closes the element right after its
        // attributes.
        xml.optAttribute("jid", userJid);
        xml.optAttribute("timestamp", timestamp);
        xml.closeEmptyElement();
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

    private static class ReadProvider extends ExtensionElementProvider<MessageStanzaParser> {

        @Override
        public MessageStanzaParser parse(XmlPullParser parser, int initialDepth) {
            // Only the start tag's attributes are read, and the element has no children to
            // collect.
            return new MessageStanzaParser(parser.getAttributeValue(null, "jid"),
                    parser.getAttributeValue(null, "timestamp"));
        }
    }
}
