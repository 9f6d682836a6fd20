/*
 * Represents a client-information stanza extension that carries a name and version, read from the
 * cl_name and cl_ver attributes of an incoming element. registerProvider must run before stanzas
 * arrive so Smack hands matching elements to ClientInfoProvider, which builds the instance.
 * fromStanza and hasClientInfo then look it up on a received stanza by element name and namespace.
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
 * PacketExtension for client information.
 */
public final class ClientInfo implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/status";

    private static final String ELEMENT_NAME = "x";

    private final String name;

    private final String version;

    /**
     * Private, so instances come only from the provider during parsing.
     */
    private ClientInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static ClientInfo fromStanza(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        // Returns null when the stanza has no such extension; the cast assumes that whatever sits
        // under this element name and namespace was built by this class's provider.
        return (ClientInfo) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static boolean hasClientInfo(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return fromStanza(stanza) != null;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new ClientInfoProvider());
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder();
        appendNamespacedElement(buf, NAMESPACE, ELEMENT_NAME, null);
        return buf.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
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
     * An ExtensionElementProvider which is used to deserialize the XML into a {@link ClientInfo} instance.
     */
    private static class ClientInfoProvider extends ExtensionElementProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            String name = null;
            String version = null;
            // Scans every attribute by index and ignores all but cl_name and cl_ver; if one of
            // them is absent, its value stays null.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attribute = parser.getAttributeName(i);
                if ("cl_name".equals(attribute)) {
                    name = parser.getAttributeValue(i);
                } else if ("cl_ver".equals(attribute)) {
                    version = parser.getAttributeValue(i);
                }
            }
            // Only attributes are read; the element's child content is not inspected here.
            return new ClientInfo(name, version);
        }
    }
}
