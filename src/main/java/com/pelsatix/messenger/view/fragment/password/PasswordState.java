/*
 * Encodes the reason the password screen was opened as an int for the fragment Bundle; toState
 * scans the values and maps any unmatched int to UNKNOWN.
 */
package com.pelsatix.messenger.view.fragment.password;

public enum PasswordState {

    UNKNOWN(0),
    NORMAL(1),
    FORCED(2),
    EXPIRED(3);

    public int getValue() {
        return value;
    }

    private int value;

    PasswordState(int i) {
        value = i;
    }

    public static PasswordState toState(int value) {
        for (PasswordState e : values()) {
            if (e.getValue() == value) {
                return e;
            }
        }
        return UNKNOWN;
    }

}
