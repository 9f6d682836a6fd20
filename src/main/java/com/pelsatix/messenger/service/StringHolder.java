/*
 * Wraps one final String set at construction.
 */
package com.pelsatix.messenger.service;

public class StringHolder {

    private final String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
