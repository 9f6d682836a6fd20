/*
 * Carries a Reply between the wire and the app. toXML writes the reply's sender, id and file
 * fields as attributes and its body as escaped element text, and ReplyProvider reads them back
 * into a new Reply. getReply pulls that Reply from a received stanza, and its cast relies on
 * registerProvider having mapped this name and namespace to ReplyProvider before the stanza was
 * parsed.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.util.StringUtils.isNotEmpty;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readText;

import com.pelsatix.messenger.rest.json.Response.Reply;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PacketExtension for the message a message replies to: its sender, id and either its text (the
 * element text) or its file.
 */
public final class ReplyExtension implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/4.8/reply";

    private static final String ELEMENT_NAME = "reply";

    private final Reply reply;

    public ReplyExtension(Reply reply) {
        // toXML dereferences reply with no null test of its own, so a missing reply is refused
        // here rather than at serialization.
        checkNotNull(reply, "reply");
        this.reply = reply;
    }

    /**
     * Returns null when the stanza has no reply extension.
     */
    public static Reply getReply(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        ReplyExtension ext = (ReplyExtension) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
        // Hands back the extension's own Reply object, so a caller's changes to it show in this
        // extension too.
        return ext == null ? null : ext.reply;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new ReplyProvider());
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute writes nothing for a null value, so a text reply leaves out the file
        // attributes and a file reply leaves out whatever it lacks.
        xml.optAttribute("jid", reply.getJid());
        xml.optAttribute("name", reply.getName());
        xml.optAttribute("messageId", reply.getMessageId());
        xml.optAttribute("fileId", reply.getFileId());
        xml.optAttribute("fileName", reply.getFileName());
        xml.optAttribute("mimeType", reply.getMimeType());
        // A null body gives an empty element, which the provider reads back as a null body. A body
        // of "" would be written as an open and close tag with no text and also come back null, so
        // an empty body does not survive a round trip.
        if (reply.getBody() == null) {
            xml.closeEmptyElement();
        } else {
            xml.rightAngleBracket().escape(reply.getBody()).closeElement(this);
        }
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

    private static class ReplyProvider extends ExtensionElementProvider<ReplyExtension> {

        /**
         * The attributes are read first, because readText moves off the start tag. An empty text
         * leaves the body null, as a file reply has it.
         */
        @Override
        public ReplyExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {

            Reply reply = new Reply();
            reply.setJid(parser.getAttributeValue(null, "jid"));
            reply.setName(parser.getAttributeValue(null, "name"));
            reply.setMessageId(parser.getAttributeValue(null, "messageId"));
            reply.setFileId(parser.getAttributeValue(null, "fileId"));
            reply.setFileName(parser.getAttributeValue(null, "fileName"));
            reply.setMimeType(parser.getAttributeValue(null, "mimeType"));
            String body = readText(parser);
            if (isNotEmpty(body)) {
                reply.setBody(body);
            }
            return new ReplyExtension(reply);
        }
    }
}
