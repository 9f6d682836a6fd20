/*
 * Checked exception naming which password rule failed through a Reason value kept for callers to
 * branch on.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public final class PasswordPolicyException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        MIN_LENGTH,

        NUMERIC_REQUIRED,

        SYMBOL_REQUIRED,

        ALPHABET_REQUIRED,

        CASE_SENSITIVITY_REQUIRED,

        FORBIDDEN
    }

    private final Reason reason;

    public PasswordPolicyException(final Reason reason) {
        // The message is "reason=" plus the enum constant's name, for example "reason=MIN_LENGTH";
        // a null reason gives "reason=null".
        super("reason=" + reason);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
