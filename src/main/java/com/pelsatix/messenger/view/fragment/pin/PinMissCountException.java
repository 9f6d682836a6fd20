/*
 * Declares an unchecked exception type with no fields or constructors of its own.
 */
package com.pelsatix.messenger.view.fragment.pin;

public class PinMissCountException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
