/*
 * Holds one flag, whether this account has already confirmed. It lives in the namespace owned by
 * SafetyResetStanza, so the opening and closing safety headlines share a namespace and differ only
 * by element name. registerProvider installs ConfirmationProvider, which builds a fresh instance
 * from the confirmed attribute, and fromStanza and isSafetyConfirmation then find it on a received
 * stanza.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readFlagAttribute;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * PacketExtension of the headline that opens a safety confirmation, telling whether this account
 * has already confirmed.
 */
public final class SafetyConfirmationStanza implements ExtensionElement {

    private static final String ELEMENT_NAME = "confirmation";

    private final boolean confirmed;

    public SafetyConfirmationStanza(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public static boolean isSafetyConfirmation(Stanza stanza) {
        return fromStanza(stanza) != null;
    }

    /**
     * Returns null when the stanza has no confirmation element.
     */
    public static SafetyConfirmationStanza fromStanza(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        // The cast holds only if this name and namespace were registered to ConfirmationProvider.
        // The result is null when the element is absent.
        return (SafetyConfirmationStanza) stanza.getExtension(ELEMENT_NAME, SafetyResetStanza.NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, SafetyResetStanza.NAMESPACE, new ConfirmationProvider());
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Always writes the flag, as 1 or 0. The provider treats any nonzero value as confirmed,
        // so true goes out as 1 and comes back as true.
        xml.attribute("confirmed", confirmed ? 1 : 0);
        xml.closeEmptyElement();
        return xml.toString();
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return SafetyResetStanza.NAMESPACE;
    }

    private static class ConfirmationProvider extends ExtensionElementProvider<SafetyConfirmationStanza> {

        @Override
        public SafetyConfirmationStanza parse(XmlPullParser parser, int initialDepth) throws IOException {
            // The element has no children, so the confirmed attribute is the only thing read.
            return new SafetyConfirmationStanza(readFlagAttribute(parser, null, "confirmed") != 0);
        }
    }
}
