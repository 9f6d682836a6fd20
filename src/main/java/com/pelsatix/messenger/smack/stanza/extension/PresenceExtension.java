/*
 * Carries one boolean on a presence as an empty smartDevice element whose enabled attribute is 1
 * or 0. toXML writes it and the provider installed by registerProvider reads it back into a new
 * instance. fromStanza looks the element up by name and namespace and casts the result, so it
 * expects that provider to be registered before such stanzas are parsed.
 */
package com.pelsatix.messenger.smack.stanza.extension;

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
 * PacketExtension of a presence telling whether the user is signed in on a smart device.
 */
public final class PresenceExtension implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/status";

    private static final String ELEMENT_NAME = "smartDevice";

    private final boolean enabled;

    public PresenceExtension(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns null when the stanza has no smartDevice element.
     */
    public static PresenceExtension fromStanza(Stanza stanza) {
        // Fails on a null stanza here instead of returning null, which would read as "no element".
        checkNotNull(stanza, "stanza");
        return (PresenceExtension) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new SmartDeviceProvider());
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // Opens the element with the name and namespace that getElementName and getNamespace
        // return.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // true is written as 1 and false as 0, which the provider maps back to the same boolean.
        xml.attribute("enabled", enabled ? 1 : 0);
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

    private static class SmartDeviceProvider extends ExtensionElementProvider<PresenceExtension> {

        @Override
        public PresenceExtension parse(XmlPullParser parser, int initialDepth) throws IOException {
            // Any nonzero flag counts as enabled, so "1" gives true and "0" gives false.
            return new PresenceExtension(readFlagAttribute(parser, null, "enabled") != 0);
        }
    }
}
