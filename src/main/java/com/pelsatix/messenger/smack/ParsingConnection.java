/*
 * Extends the TCP connection so that a stanza Smack fails to parse is not simply lost. The id,
 * from and to attributes are read from the start tag first. If parsing then throws, the rest of
 * the element is read as text so the stream stays in step. A failed message can go to the
 * parse-error handler. A failed IQ whose text holds a known error condition is replaced by an
 * ErrorResultIQ and processed, so a waiting sendIq can match it by id.
 */
package com.pelsatix.messenger.smack;

import com.pelsatix.messenger.service.MucMessageService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.ParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class ParsingConnection extends XMPPTCPConnection {

    /**
     * Attribute values of a stanza that failed to parse, handed to the parse-error handler;
     * roomJid holds the same from value.
     */
    public class StanzaInfo {

        String stanzaId;

        String from;

        String to;

        String roomJid;

        public StanzaInfo(String stanzaId, String from, String to, String roomJid) {
            this.stanzaId = stanzaId;
            this.from = from;
            this.to = to;
            this.roomJid = roomJid;
        }

        public String getFrom() {

            return this.from;
        }

        public String getRoomJid() {

            return roomJid;
        }

        public String getStanzaId() {

            return stanzaId;
        }

        public String getTo() {
            return to;
        }

        @Override
        public String toString() {
            return "stanzaId:" + stanzaId + "from:" + from + "to:" + to + "roomJid:" + roomJid;
        }
    }

    @Override
    protected void parseAndProcessStanza(XmlPullParser parser) throws Exception {
        // Attributes are read here, before parseStanza moves the parser past the start tag.
        String stanzaId = parser.getAttributeValue("", "id");
        String from = parser.getAttributeValue("", "from");
        String to = parser.getAttributeValue("", "to");
        String roomJid = parser.getAttributeValue("", "from");
        Stanza packet = null;
        final String elementName = parser.getName();
        ParserUtils.assertAtStartTag(parser);
        // Depth of the start tag, so that parseContentDepth can read on to the end of this element
        // after a failure.
        int parserDepth = parser.getDepth();
        try {
            packet = PacketParserUtils.parseStanza(parser);
        } catch (Exception e) {
            // パースエラーではなく、パースできないパケットの場合は、パケット自体を変更して処理を継続する。
            CharSequence xmlSequence = PacketParserUtils.parseContentDepth(parser, parserDepth);
            switch (elementName) {
                case "message":
                    notifyParsingException(xmlSequence, new StanzaInfo(stanzaId, from, to, roomJid));
                    break;
                case "iq":
                    String xml = xmlSequence.toString();
                    // IQ text with no known condition is dropped, and so is any failed element
                    // other than message or iq.
                    if (ErrorConditions.isKnownError(xml)) {
                        packet = new ErrorResultIQ(xml);
                        ((IQ) packet).setType(IQ.Type.error);
                        // Copying the id lets the StanzaIdFilter used by sendIq match this reply
                        // to its request.
                        packet.setStanzaId(stanzaId);
                        packet.setFrom(org.jxmpp.jid.impl.JidCreate.from(from));
                        packet.setTo(org.jxmpp.jid.impl.JidCreate.from(to));
                        processStanza(packet);
                    }
                    break;
            }
            // The stanza was either processed above or dropped, so clearing it keeps the end of
            // the method from processing it a second time.
            packet = null;
        }
        ParserUtils.assertAtEndTag(parser);
        if (packet != null) {
            processStanza(packet);
        }
    }

    public ParsingConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    /**
     * Only a callback that is a MucMessageService.ParseErrorHandler is told; with no callback, or
     * another kind, the message is dropped without notice.
     */
    private void notifyParsingException(CharSequence stanza, StanzaInfo stanzaInfo) throws Exception {
        ParsingExceptionCallback parsingExceptionCallback = getParsingExceptionCallback();
        if (parsingExceptionCallback != null && parsingExceptionCallback instanceof MucMessageService.ParseErrorHandler) {
            ((MucMessageService.ParseErrorHandler) parsingExceptionCallback).handleParseError(stanza.toString(), stanzaInfo);
        }
    }
}
