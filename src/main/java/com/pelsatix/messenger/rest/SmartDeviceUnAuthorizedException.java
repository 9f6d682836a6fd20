/*
 * Unchecked exception carrying a list of mail addresses, stored and returned as the same
 * reference, with no message.
 */
package com.pelsatix.messenger.rest;

import java.util.List;

public class SmartDeviceUnAuthorizedException extends RuntimeException {

    private List<String> mailAddresses;

    public SmartDeviceUnAuthorizedException(List<String> mailAddresses) {
        this.mailAddresses = mailAddresses;
    }

    public List<String> getMailAddresses() {
        return mailAddresses;
    }
}
