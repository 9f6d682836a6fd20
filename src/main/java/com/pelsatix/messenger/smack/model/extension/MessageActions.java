/*
 * Represents an actions stanza extension that holds a list of MessageAction entries parsed from
 * action child elements. registerProvider must be called first so Smack routes matching elements
 * to ActionsProvider, which fills the list of a fresh instance. fromStanza, hasActions and
 * getActions then read it back from a received stanza. Each action's fields come as text from
 * child elements of the same name.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.smack.support.StanzaXmlWriter.appendNamespacedElement;
import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readText;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.skip;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import com.pelsatix.messenger.rest.json.Response.MessageAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * PacketExtension for message actions.
 */
public final class MessageActions implements ExtensionElement {

    /**
     * Shared instance whose actions list is never filled; parsed stanzas get their own instances
     * from ActionsProvider.
     */
    public static final MessageActions INSTANCE = new MessageActions();

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/4.8/action";

    private static final String ELEMENT_NAME = "actions";

    /**
     * Stays null until the first action element is parsed, so an element with no action children
     * yields null rather than an empty list.
     */
    private List<MessageAction> actions;

    public static MessageActions fromStanza(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return (MessageActions) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static boolean hasActions(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return fromStanza(stanza) != null;
    }

    public static List<MessageAction> getActions(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        MessageActions ext = fromStanza(stanza);
        // Returns the parsed list itself rather than a copy, or null when the stanza lacks the
        // extension or the extension had no actions.
        return ext == null ? null : ext.actions;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new ActionsProvider());
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder();
        appendNamespacedElement(buf, NAMESPACE, ELEMENT_NAME, "");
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
     * An ExtensionElementProvider which is used to deserialize the XML into a {@link MessageActions} instance.
     */
    private static class ActionsProvider extends ExtensionElementProvider {

        @Override
        public Element parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {

            MessageActions messageActions = new MessageActions();

            // Runs from the actions start tag to its matching end tag; any other child element is
            // skipped whole, which keeps the loop at this depth.
            while (parser.nextTag() != END_TAG) {
                String name = parser.getName();

                if (!"action".equals(name)) {
                    skip(parser);
                    continue;
                }

                // nextTag returned a start tag and its name was just checked, so this only
                // confirms the parser position before parseAction.
                parser.require(START_TAG, null, "action");

                // The list must exist before parseAction runs, since that method appends to
                // messageActions.actions directly; creating it lazily here guarantees that.
                List<MessageAction> actions = messageActions.actions;
                if (actions == null) {
                    actions = new ArrayList<>();
                    messageActions.actions = actions;
                }

                parseAction(parser, messageActions);
            }
            return messageActions;
        }

        private void parseAction(
                XmlPullParser parser,
                MessageActions messageActions) throws IOException, XmlPullParserException {

            // Reads the children of one action element up to its end tag and leaves the parser
            // there for the caller's loop; unknown children are skipped.
            MessageAction action = new MessageAction();
            while (parser.nextTag() != END_TAG) {
                switch (parser.getName()) {
                    case "type":
                        // The require confirms the parser sits on the child's end tag after
                        // readText; each case below follows the same pattern, and a repeated child
                        // overwrites the earlier value.
                        action.setType(readText(parser));
                        parser.require(END_TAG, null, "type");
                        break;
                    case "mode":
                        action.setMode(readText(parser));
                        parser.require(END_TAG, null, "mode");
                        break;
                    case "label":
                        action.setLabel(readText(parser));
                        parser.require(END_TAG, null, "label");
                        break;
                    case "value":
                        action.setValue(readText(parser));
                        parser.require(END_TAG, null, "value");
                        break;
                    case "style":
                        action.setStyle(readText(parser));
                        parser.require(END_TAG, null, "style");
                        break;
                    case "hint":
                        action.setHint(readText(parser));
                        parser.require(END_TAG, null, "hint");
                        break;
                    case "token":
                        action.setToken(readText(parser));
                        parser.require(END_TAG, null, "token");
                        break;
                    case "data":
                        action.setData(readText(parser));
                        parser.require(END_TAG, null, "data");
                        break;
                    case "min":
                        action.setMin(readText(parser));
                        parser.require(END_TAG, null, "min");
                        break;
                    case "max":
                        action.setMax(readText(parser));
                        parser.require(END_TAG, null, "max");
                        break;
                    case "init":
                        action.setInit(readText(parser));
                        parser.require(END_TAG, null, "init");
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
            // Each action is appended in document order even if none of its fields were set, so an
            // empty action element still adds an entry.
            messageActions.actions.add(action);
        }
    }
}
