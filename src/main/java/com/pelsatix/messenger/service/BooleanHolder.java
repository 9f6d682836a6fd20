/*
 * Wraps one boolean that is set at construction and only read afterwards.
 */
package com.pelsatix.messenger.service;

public class BooleanHolder {

    private boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
