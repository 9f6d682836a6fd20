/*
 * Enum of room roles coded 0 to 3; toMucRole does a linear scan and returns NONE for any code
 * outside that range.
 */
package com.pelsatix.messenger;

public enum MucRole {

    NONE(0),
    MODERATOR(1),
    PARTICIPANT(2),
    VISITOR(3);

    private final int value;

    MucRole(int value) {
        this.value = value;
    }

    public static MucRole toMucRole(int value) {
        for (MucRole mucRole : values()) {
            if (mucRole.value == value) {
                return mucRole;
            }
        }

        return NONE;
    }

    public int getValue() {
        return value;
    }
}
