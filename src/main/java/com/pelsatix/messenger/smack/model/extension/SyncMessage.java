/*
 * Wraps a whole chat Message in a sync element with a read flag. toXML writes the flag and embeds
 * the message as a complete stanza. SyncProvider reverses this, reading the flag and then giving
 * the nested message to Smack's message parser. The getters read the wrapped message and reach its
 * inner extensions through the sibling extension classes' static accessors, so each of those
 * getters depends on the matching provider having been registered before parsing.
 */
package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readFlagAttribute;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.skip;
import static org.xmlpull.v1.XmlPullParser.END_TAG;

import com.pelsatix.messenger.rest.json.Response.Mention;
import com.pelsatix.messenger.rest.json.Response.Reply;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.Jid;
import org.xmlpull.v1.XmlPullParser;

/**
 * PacketExtension of the normal-type stanza that syncs a one-to-one message to this account's
 * other devices: the chat message itself, with its own extensions, wrapped in a sync element whose
 * read flag tells that the message was read rather than sent.
 */
public final class SyncMessage implements ExtensionElement {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/sync";

    private static final String ELEMENT_NAME = "sync";

    private final Message message;

    private final boolean read;

    public SyncMessage(Message message, boolean read) {
        // Every getter dereferences message, so a null one is refused up front.
        checkNotNull(message, "message");
        this.message = message;
        this.read = read;
    }

    public static boolean isSyncMessage(Stanza stanza) {
        return fromMessage(stanza) != null;
    }

    /**
     * Returns null when the stanza has no sync element with a message in it.
     */
    public static SyncMessage fromMessage(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return (SyncMessage) stanza.getExtension(ELEMENT_NAME, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new SyncProvider());
    }

    /**
     * A message without a from or to address yields null here instead of failing.
     */
    private static String toString(Jid jid) {
        return jid == null ? null : jid.toString();
    }

    /**
     * This is the id of the wrapped message, not of the outer stanza that carries the sync
     * element.
     */
    public String getStanzaId() {
        return message.getStanzaId();
    }

    public String getFrom() {
        return toString(message.getFrom());
    }

    public String getTo() {
        return toString(message.getTo());
    }

    public boolean isRead() {
        return read;
    }

    public String getBody() {
        return message.getBody();
    }

    public String getFileId() {
        return FileIdExtension.getFileId(message);
    }

    public String getFileName() {
        return FileNameExtension.getFileName(message);
    }

    public String getMimeType() {
        return MimeTypeExtension.getMimeType(message);
    }

    public List<Mention> getMentions() {
        return MentionExtension.getMentions(message);
    }

    /**
     * Returns null when the wrapped message has no reply element, and the same goes for getStampId
     * below.
     */
    public Reply getReply() {
        return ReplyExtension.getReply(message);
    }

    public String getStampId() {
        return StampExtension.getStampId(message);
    }

    public String getTimestamp() {
        return TimestampExtension.getTimestamp(message);
    }

    public boolean isDeleted() {
        return DeletedExtension.isDeleted(message);
    }

    @Override
    public String toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // read is always written, as 1 or 0, ahead of the nested message. The provider treats any
        // nonzero value as read.
        xml.attribute("read", read ? 1 : 0);
        xml.rightAngleBracket();
        // The message is written whole, extensions included, so that
        // PacketParserUtils.parseMessage can rebuild it on the receiving side.
        xml.append(message.toXML(null));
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

    private static class SyncProvider extends ExtensionElementProvider<SyncMessage> {

        /**
         * The message's extensions are parsed by their own registered providers. A sync element
         * without a message gives null, so the stanza carries no SyncMessage.
         */
        @Override
        public SyncMessage parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Must come before the loop, because nextTag moves the parser off the sync start tag
            // and its attributes.
            boolean read = readFlagAttribute(parser, null, "read") != 0;
            Message message = null;
            // The loop relies on parseMessage and skip each leaving the parser on their child's
            // end tag. The next nextTag then sees either another child or the sync element's own
            // end tag, which stops the loop.
            while (parser.nextTag() != END_TAG) {
                // Any other child is skipped. If several message children appear, the last one
                // parsed wins. For example, a sync element with read="1" and one message inside
                // yields read true with that message.
                if ("message".equals(parser.getName())) {
                    message = PacketParserUtils.parseMessage(parser);
                } else {
                    skip(parser);
                }
            }
            return message == null ? null : new SyncMessage(message, read);
        }
    }
}
