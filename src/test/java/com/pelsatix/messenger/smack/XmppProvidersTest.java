/*
 * Round-trips a reply quote through XMPP. A Reply is wrapped in a ReplyExtension on an outgoing
 * Message, written to XML, parsed back with Smack's PacketParserUtils and read out with
 * ReplyExtension.getReply. registerAll runs first so the parser can find a provider for the
 * extension when it meets it in the stanza.
 */
package com.pelsatix.messenger.smack;

import static org.junit.Assert.assertEquals;

import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.smack.model.extension.ReplyExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppProvidersTest {

    @Test
    public void aReplyWrittenByTheAppParsesBackThroughItsProvider() throws Exception {
        XmppProviders.registerAll();
        Reply reply = new Reply();
        reply.setJid("bob@localhost");
        // The name holds angle brackets and an ampersand, so it only comes back unchanged if the
        // extension escapes them on write and the parse restores them.
        reply.setName("Bob <B&B>");
        reply.setMessageId("m-1");
        reply.setBody("See you at 10");
        Message message = new Message("alice@localhost", "OK");
        message.addExtension(new ReplyExtension(reply));

        Message parsed = PacketParserUtils.parseStanza(message.toXML(null).toString());

        // Every field set above is compared, so a field the extension drops on either side fails
        // here.
        Reply back = ReplyExtension.getReply(parsed);
        assertEquals("bob@localhost", back.getJid());
        assertEquals("Bob <B&B>", back.getName());
        assertEquals("m-1", back.getMessageId());
        assertEquals("See you at 10", back.getBody());
    }
}
