/*
 * Static predicates over a StanzaError: one for each error type (auth, cancel, continue, modify,
 * wait) and one for the not-allowed condition. Each one rejects a null error through checkNotNull,
 * then compares either the type by enum identity or the condition by its string form.
 */
package com.pelsatix.messenger.smack.support;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import org.jivesoftware.smack.packet.StanzaError;

/**
 * Provides Stanza error check operation.
 */
public final class StanzaErrorChecks {

    private StanzaErrorChecks() {
    }

    public static boolean isAuthError(StanzaError error) {
        checkNotNull(error, "error");
        return hasType(error, StanzaError.Type.AUTH);
    }

    public static boolean isCancelError(StanzaError error) {
        checkNotNull(error, "error");
        return hasType(error, StanzaError.Type.CANCEL);
    }

    public static boolean isContinueError(StanzaError error) {
        checkNotNull(error, "error");
        return hasType(error, StanzaError.Type.CONTINUE);
    }

    public static boolean isModifyError(StanzaError error) {
        checkNotNull(error, "error");
        return hasType(error, StanzaError.Type.MODIFY);
    }

    public static boolean isNotAllowedError(StanzaError error) {
        checkNotNull(error, "error");
        return hasCondition(error, "not-allowed");
    }

    public static boolean isWaitError(StanzaError error) {
        checkNotNull(error, "error");
        return hasType(error, StanzaError.Type.WAIT);
    }

    private static boolean hasType(StanzaError error, StanzaError.Type type) {
        // Enum identity comparison; a null type never matches.
        return error.getType() == type;
    }

    private static boolean hasCondition(StanzaError error, String condition) {
        // String.valueOf turns a null condition into "null" instead of throwing, so a missing
        // condition just fails to match. A match needs the condition's string form to equal the
        // name given, such as "not-allowed".
        return condition.equals(String.valueOf(error.getCondition()));
    }
}
