/*
 * Marks a stanza as carrying a read-receipt extension that holds no data of its own. One shared
 * INSTANCE stands for every occurrence: the provider installed by registerProvider returns it for
 * each parsed element, and hasReadReceipt and fromStanza detect it on a received stanza.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.smack.support.StanzaXmlWriter.appendNamespacedElement;
import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PacketExtension for success read message.
 */
public final class ReadReceipt implements ExtensionElement {

    /**
     * Reused for outgoing and parsed stanzas alike; the class has no fields, so every occurrence
     * is identical.
     */
    public static final ReadReceipt INSTANCE = new ReadReceipt();

    private static final String ELEMENT_NAME = "read";

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/sucread";

    private ReadReceipt() {
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new ReadReceiptProvider());
    }

    public static boolean hasReadReceipt(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return fromStanza(stanza) != null;
    }

    public static ReadReceipt fromStanza(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        // Looks the extension up by namespace alone, without the element name; the cast assumes
        // that whatever is found under this namespace is a ReadReceipt.
        return (ReadReceipt) stanza.getExtension(NAMESPACE);
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder();
        appendNamespacedElement(buf, NAMESPACE, ELEMENT_NAME, null);
        return buf.toString();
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
     * An ExtensionElementProvider which is used to deserialize the XML into a {@link ReadReceipt} instance.
     */
    private static class ReadReceiptProvider extends ExtensionElementProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            // Reads nothing from the element: attributes and content are ignored, and the same
            // INSTANCE is returned each time.
            return INSTANCE;
        }
    }
}
