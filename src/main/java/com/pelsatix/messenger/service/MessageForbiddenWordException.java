/*
 * Checked exception that carries the offending word, stored as given and returned unchanged by
 * getForbiddenWord; no message text is set.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public final class MessageForbiddenWordException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String forbiddenWord;

    public MessageForbiddenWordException(String forbiddenWord) {
        this.forbiddenWord = forbiddenWord;
    }

    public String getForbiddenWord() {
        return forbiddenWord;
    }

}
