/*
 * Holds the "UTF-8" charset name as a shared constant; the class cannot be instantiated.
 */
package com.pelsatix.messenger.util;

public final class CharsetNames {

    public static final String UTF8_NAME = "UTF-8";

    private CharsetNames() {
    }
}
