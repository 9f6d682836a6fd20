/*
 * Example: name "text" yields the message Argument 'text' is null.
 */
package com.pelsatix.messenger;

public class ArgumentNullException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public ArgumentNullException(String name) {
        super("Argument '" + name + "' is null.");
    }
}
