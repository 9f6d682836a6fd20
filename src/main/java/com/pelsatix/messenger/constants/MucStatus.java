/*
 * Translates integer membership status codes to constants with a linear scan in toMucStatus. Any
 * code without a constant, such as 5, returns UNKNOWN, which also owns -1.
 */
package com.pelsatix.messenger.constants;

public enum MucStatus {
    /* User's status */
    UNKNOWN(-1),
    JOINED(0),
    INVITED(1),
    REJECTED(2),
    WITHDREW(3),
    CANCELED(4);

    private final int value;

    MucStatus(int value) {
        this.value = value;
    }

    public static MucStatus toMucStatus(int value) {
        for (MucStatus mucStatus : MucStatus.values()) {
            if (mucStatus.value == value) return mucStatus;
        }

        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
