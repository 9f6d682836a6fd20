/*
 * Defines the minimal connection contract: the current user's JID, sending a message, and sending
 * an IQ to get a reply of the same type, whose getError and getTerminalId TerminalService reads.
 */
package com.pelsatix.messenger.smack.service;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public interface XmppSession {

    String getCurrentJid();

    void sendMessage(Message message);

    <T extends IQ> T sendIq(T iq);
}
