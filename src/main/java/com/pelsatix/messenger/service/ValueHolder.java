package com.pelsatix.messenger.service;

/**
 * Wraps one String, set only in the constructor and returned by getValue.
 */
public final class ValueHolder {

    private String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
