/*
 * Carries a bot message's carousel as a list of CarouselPanel objects, written by toXML and read
 * back by CarouselProvider once registerProvider installs it. Each panel becomes a panel element
 * with id, type and imageUrl attributes, optional title and body children, and an optional action
 * whose fields are each a text child. The provider loop calls parsePanel for each panel, and
 * parsePanel calls parseAction for an action child. Each step ends on its element's end tag, so
 * the enclosing loop's nextTag moves on to the next sibling. getPanels returns the stored list of
 * the extension found on a stanza.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readText;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.skip;
import static org.xmlpull.v1.XmlPullParser.END_TAG;

import com.pelsatix.messenger.rest.json.Response.CarouselPanel;
import com.pelsatix.messenger.rest.json.Response.MessageAction;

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
 * PacketExtension for the carousel of a bot message: panels with a title, body, image and at most
 * one action each. The action children are those of {@link MessageActions}.
 */
public final class CarouselExtension implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/4.8/carousel";

    private static final String ELEMENT_NAME = "carousel";

    /**
     * Stored as passed and never null, because the constructor checks it.
     */
    private final List<CarouselPanel> panels;

    public CarouselExtension(List<CarouselPanel> panels) {
        checkNotNull(panels, "panels");
        this.panels = panels;
    }

    /**
     * Returns null when the stanza has no carousel extension.
     */
    public static List<CarouselPanel> getPanels(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        // The cast relies on the registered provider producing this type for this element name and
        // namespace.
        CarouselExtension ext = (CarouselExtension) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
        return ext == null ? null : ext.panels;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new CarouselProvider());
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // The builder opens the carousel element with its namespace, and closeElement(this) at the
        // end closes it.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        for (CarouselPanel panel : panels) {
            // optAttribute drops null attributes, so the parser then gets null for that field, and
            // a round trip keeps it null.
            xml.halfOpenElement("panel")
                    .optAttribute("id", panel.getPanelId())
                    .optAttribute("type", panel.getType())
                    .optAttribute("imageUrl", panel.getImageUrl())
                    .rightAngleBracket();
            // optElement writes nothing for a null value, so a panel without a title or body omits
            // that child.
            xml.optElement("title", panel.getTitle());
            xml.optElement("body", panel.getBody());
            MessageAction action = panel.getAction();
            // A panel without an action gets no action element, and after parsing, getAction stays
            // null for it.
            if (action != null) {
                xml.openElement("action");
                xml.optElement("type", action.getType());
                xml.optElement("mode", action.getMode());
                xml.optElement("label", action.getLabel());
                xml.optElement("value", action.getValue());
                xml.optElement("style", action.getStyle());
                xml.optElement("hint", action.getHint());
                // All eleven action fields are written as text children in this order; parseAction
                // accepts them in any order.
                xml.optElement("token", action.getToken());
                xml.optElement("data", action.getData());
                xml.optElement("min", action.getMin());
                xml.optElement("max", action.getMax());
                xml.optElement("init", action.getInit());
                xml.closeElement("action");
            }
            xml.closeElement("panel");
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

    private static class CarouselProvider extends ExtensionElementProvider<CarouselExtension> {

        @Override
        public CarouselExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {

            List<CarouselPanel> panels = new ArrayList<>();
            // Each pass starts on a child start tag. Children other than panel are skipped whole,
            // so unknown elements do not end the list early.
            while (parser.nextTag() != END_TAG) {
                if ("panel".equals(parser.getName())) {
                    panels.add(parsePanel(parser));
                } else {
                    skip(parser);
                }
            }
            // A carousel with no panel children gives an empty list, not null.
            return new CarouselExtension(panels);
        }

        /**
         * Reads one panel and leaves the parser on its end tag.
         */
        private CarouselPanel parsePanel(XmlPullParser parser) throws XmlPullParserException, IOException {
            CarouselPanel panel = new CarouselPanel();
            // Attributes are read first, because the nextTag calls below move the parser off the
            // panel start tag.
            panel.setPanelId(parser.getAttributeValue(null, "id"));
            panel.setType(parser.getAttributeValue(null, "type"));
            panel.setImageUrl(parser.getAttributeValue(null, "imageUrl"));
            while (parser.nextTag() != END_TAG) {
                switch (parser.getName()) {
                    case "title":
                        panel.setTitle(readText(parser));
                        break;
                    case "body":
                        panel.setBody(readText(parser));
                        break;
                    case "action":
                        panel.setAction(parseAction(parser));
                        break;
                    default:
                        // Unknown children are skipped whole, nested content included, so the loop
                        // stays on panel children.
                        skip(parser);
                }
            }
            return panel;
        }

        private MessageAction parseAction(XmlPullParser parser) throws XmlPullParserException, IOException {
            MessageAction action = new MessageAction();
            while (parser.nextTag() != END_TAG) {
                String name = parser.getName();
                // The text of every child is read before the switch, so a child whose name matches
                // no case is consumed the same way and its text is dropped.
                String text = readText(parser);
                switch (name) {
                    case "type":
                        action.setType(text);
                        break;
                    case "mode":
                        action.setMode(text);
                        break;
                    case "label":
                        action.setLabel(text);
                        break;
                    case "value":
                        action.setValue(text);
                        break;
                    case "style":
                        action.setStyle(text);
                        break;
                    case "hint":
                        action.setHint(text);
                        break;
                    case "token":
                        action.setToken(text);
                        break;
                    case "data":
                        action.setData(text);
                        break;
                    case "min":
                        action.setMin(text);
                        break;
                    case "max":
                        action.setMax(text);
                        break;
                    case "init":
                        action.setInit(text);
                        break;
                }
            }
            return action;
        }
    }
}
