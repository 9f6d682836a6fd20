package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readText;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An extension element that carries one text value, or none for the extensions whose presence
 * alone is the information (flags).
 */
abstract class SimpleExtension implements ExtensionElement {

    /**
     * The namespace of the message content extensions that carry one value or a flag each.
     */
    static final String MESSAGE_NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/message";

    private final String elementName;

    private final String namespace;

    private final String text;

    SimpleExtension(String elementName, String namespace, String text) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.text = text;
    }

    /**
     * Matches on element name and namespace. Returns null when the stanza has no such element.
     */
    static String getText(Stanza stanza, String elementName, String namespace) {
        checkNotNull(stanza, "stanza");
        SimpleExtension ext = (SimpleExtension) stanza.getExtension(elementName, namespace);
        return ext == null ? null : ext.text;
    }

    static boolean has(Stanza stanza, String elementName, String namespace) {
        checkNotNull(stanza, "stanza");
        return stanza.hasExtension(elementName, namespace);
    }

    public String getText() {
        return text;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * A flag writes an empty element; a value is written as the escaped element text.
     */
    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        if (text == null) {
            xml.closeEmptyElement();
        } else {
            xml.rightAngleBracket().escape(text).closeElement(this);
        }
        return xml.toString();
    }

    /**
     * Reads the element text ("" for an empty element) and hands it to create.
     */
    abstract static class TextProvider extends ExtensionElementProvider<SimpleExtension> {

        abstract SimpleExtension create(String text);

        @Override
        public SimpleExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {
            return create(readText(parser));
        }
    }

    /**
     * Gives back the one instance of a flag extension; nothing is read from the element.
     */
    static final class FlagProvider extends ExtensionElementProvider<SimpleExtension> {

        private final SimpleExtension instance;

        FlagProvider(SimpleExtension instance) {
            this.instance = instance;
        }

        @Override
        public SimpleExtension parse(XmlPullParser parser, int initialDepth) {
            return instance;
        }
    }
}
