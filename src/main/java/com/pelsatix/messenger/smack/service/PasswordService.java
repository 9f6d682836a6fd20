/*
 * Changes the signed-in account's password by sending a registration IQ of type set over the
 * session inherited from BaseService, so setSession must have been called first. The request's
 * attribute map carries the current JID as username, the new password and the terminal id. An
 * error in the reply is rethrown as IQErrorException.
 */
package com.pelsatix.messenger.smack.service;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.iqregister.packet.Registration;

/**
 * Provides password management service.
 */
public final class PasswordService extends BaseService {

    /**
     * Changes the password.
     *
     * @param password   the password.
     * @param terminalId the identifier of terminal.
     */
    public void changePassword(String password, String terminalId) {
        checkNotNull(password, "password");
        checkNotNull(terminalId, "terminalId");

        Map<String, String> attributeMap = new HashMap<String, String>();
        attributeMap.put("username", getConnection().getCurrentJid());
        attributeMap.put("password", password);
        attributeMap.put("terminalId", terminalId);
        Registration registrationRequest = new Registration(attributeMap);
        registrationRequest.setType(IQ.Type.set);

        // Only a reply that carries an error becomes an exception; any other reply is discarded.
        Registration registration = getConnection().sendIq(registrationRequest);
        if (registration.getError() != null) {
            throw new IQErrorException(registration.getError());
        }
    }
}
