/*
 * Registers and unregisters this device as a terminal with the server by sending TerminalIq
 * requests through the connection. Any error carried in the response is turned into an
 * IQErrorException.
 */
package com.pelsatix.messenger.smack.service;

import android.os.Build;

import com.pelsatix.messenger.smack.model.iq.TerminalIq;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class TerminalService extends BaseService {

    /**
     * Only jid is required; the other arguments go into the IQ as given, together with the device
     * model, "Android", the OS release and "FCM". The method returns the terminal id taken from
     * the server's reply.
     */
    public String registerTerminal(String jid, String terminalId, String pushId, String appVersion) {
        ArgumentValidator.checkNotNull(jid, "jid");

        // Send registration message.
        TerminalIq terminal = TerminalIq.create(jid, terminalId, Build.MODEL, "Android", Build.VERSION.RELEASE, pushId, appVersion, "FCM");

        TerminalIq response = getConnection().sendIq(terminal);
        // The reply IQ, not an exception from sendIq, carries a server-side failure, so it must be
        // checked here before its terminal id is used.
        if (response.getError() != null) {
            throw new IQErrorException(response.getError());
        }
        return response.getTerminalId();
    }

    /**
     * Both jid and terminalId are required, and nothing is returned unless the reply carries an
     * error, which is thrown.
     */
    public void unregisterTerminal(String jid, String terminalId) {
        ArgumentValidator.checkNotNull(jid, "jid");
        ArgumentValidator.checkNotNull(terminalId, "terminalId");

        // Send unregistration message.
        TerminalIq terminal = TerminalIq.create(jid, terminalId);

        TerminalIq response = getConnection().sendIq(terminal);
        if (response.getError() != null) {
            throw new IQErrorException(response.getError());
        }
    }
}
