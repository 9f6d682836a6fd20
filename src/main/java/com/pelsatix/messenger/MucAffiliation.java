/*
 * Enum of room affiliations with integer codes 0 to 4; toMucAffiliation scans the constants and
 * maps any unknown code, such as 9, to NONE.
 */
package com.pelsatix.messenger;

public enum MucAffiliation {

    NONE(0),
    OWNER(1),
    ADMIN(2),
    MEMBER(3),
    OUTCAST(4);

    private final int value;

    MucAffiliation(int value) {
        this.value = value;
    }

    public static MucAffiliation toMucAffiliation(int value) {
        for (MucAffiliation mucAffiliation : values()) {
            if (mucAffiliation.value == value) {
                return mucAffiliation;
            }
        }

        return NONE;
    }

    public int getValue() {
        return value;
    }
}
