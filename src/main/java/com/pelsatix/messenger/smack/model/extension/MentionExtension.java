/*
 * Carries the members a message mentions as Mention objects, each with a JID and a name. toXML
 * writes them as empty mention elements, and MentionProvider reads them back once registerProvider
 * installs it. getMentions returns the stored list of the extension on a stanza, or null when
 * there is none. The parser keeps only mention children and skips any others whole.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.skip;
import static org.xmlpull.v1.XmlPullParser.END_TAG;

import com.pelsatix.messenger.rest.json.Response.Mention;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PacketExtension for the members a message mentions, one mention element each.
 */
public final class MentionExtension implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/4.8/mention";

    private static final String ELEMENT_NAME = "mentions";

    /**
     * Stored as passed and never null, because the constructor checks it.
     */
    private final List<Mention> mentions;

    public MentionExtension(List<Mention> mentions) {
        checkNotNull(mentions, "mentions");
        this.mentions = mentions;
    }

    /**
     * Returns null when the stanza has no mentions extension.
     */
    public static List<Mention> getMentions(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        MentionExtension ext = (MentionExtension) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
        return ext == null ? null : ext.mentions;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new MentionProvider());
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        for (Mention mention : mentions) {
            // A null jid or name leaves that attribute out, and the parser then sets the field to
            // null, so nulls survive a round trip.
            xml.halfOpenElement("mention")
                    .optAttribute("jid", mention.getJid())
                    .optAttribute("name", mention.getName())
                    .closeEmptyElement();
        }
        xml.closeElement(this);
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

    private static class MentionProvider extends ExtensionElementProvider<MentionExtension> {

        @Override
        public MentionExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {

            List<Mention> mentions = new ArrayList<>();
            // Each pass starts on a child start tag; the mentions end tag ends the loop, so an
            // element with no children gives an empty list.
            while (parser.nextTag() != END_TAG) {
                if ("mention".equals(parser.getName())) {
                    Mention mention = new Mention();
                    // Both attributes are read before skip, because skip moves the parser past
                    // this start tag. A missing attribute gives null.
                    mention.setJid(parser.getAttributeValue(null, "jid"));
                    mention.setName(parser.getAttributeValue(null, "name"));
                    mentions.add(mention);
                }
                // Leaves the parser on the end tag of the child, whatever it holds.
                skip(parser);
            }
            return new MentionExtension(mentions);
        }
    }
}
