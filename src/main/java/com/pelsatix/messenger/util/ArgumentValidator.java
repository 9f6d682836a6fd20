/*
 * Static argument checks that throw when a value breaks a precondition, naming the argument in the
 * exception.
 */
package com.pelsatix.messenger.util;

import com.pelsatix.messenger.ArgumentNullException;

public final class ArgumentValidator {

    private ArgumentValidator() {
    }

    /**
     * Throws ArgumentNullException carrying the given name, so callers such as createTextMessage
     * fail before building anything.
     */
    public static void checkNotNull(Object object, String name)
            throws ArgumentNullException
    {
        if (object == null) {
            throw new ArgumentNullException(name);
        }
    }

    /**
     * Throws IllegalArgumentException carrying name when value is zero or less.
     */
    public static void checkPositive(int value, String name) {
        // Zero is rejected along with negatives; for example, checkPositive(0, "size") throws with
        // the message "size must be positive: 0".
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive: " + value);
        }
    }
}
