package com.pelsatix.messenger.dao;

/**
 * Unchecked. The message carries only the stanza id that was looked up.
 */
public final class MessageNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessageNotFoundException(String stanzaId) {
        super("stanzaId=" + stanzaId);
    }
}
