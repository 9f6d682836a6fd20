/*
 * Wraps one int set at construction, with no way to change it.
 */
package com.pelsatix.messenger.service;

public class IntHolder {

    private int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
