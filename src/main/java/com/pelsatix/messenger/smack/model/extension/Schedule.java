/*
 * Flags a stanza as carrying a broadcast schedule extension. registerProvider installs
 * ScheduleProvider, which creates a new instance with enabled set to true for each parsed element.
 * isEnabled, fromStanza and hasSchedule then inspect a received stanza, and isEnabled reports
 * false when no such extension is present.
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
 * PacketExtension for broadcast schedule.
 */
public final class Schedule implements ExtensionElement {

    /**
     * Shared instance whose enabled field is never set, so it stays null.
     */
    public static final Schedule INSTANCE = new Schedule();

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/broadcast";

    private static final String ELEMENT_NAME = "schedule";

    /**
     * A boxed Boolean, so it has three states: null on INSTANCE, true on parsed instances, and
     * never set to false by the code here.
     */
    private Boolean enabled;

    private Schedule() {
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new ScheduleProvider());
    }

    /**
     * Returns false when the stanza lacks the extension and otherwise the extension's own value;
     * for a stanza carrying INSTANCE, that value is null.
     */
    public static Boolean isEnabled(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        Schedule ext = fromStanza(stanza);
        if (ext == null) {
            return false;
        }
        return ext.enabled;
    }

    public static Schedule fromStanza(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        // Looks the extension up by namespace alone, as ReadReceipt does; the cast assumes that
        // whatever is found is a Schedule.
        return (Schedule) stanza.getExtension(NAMESPACE);
    }

    public static boolean hasSchedule(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return fromStanza(stanza) != null;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder();
        appendNamespacedElement(buf, NAMESPACE, ELEMENT_NAME, null);
        return buf.toString();
    }

    public Boolean getEnabled() {
        return enabled;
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
     * An ExtensionElementProvider which is used to deserialize the XML into a {@link Schedule} instance.
     */
    private static class ScheduleProvider extends ExtensionElementProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            // A parsed schedule element is always enabled.
            Schedule schedule = new Schedule();
            schedule.enabled = true;
            return schedule;
        }
    }
}
