/*
 * Holds one string fixed at construction and returns it unchanged.
 */
package com.pelsatix.messenger.service;

public class ValueHolder2 {

    private final String value;

    public ValueHolder2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
