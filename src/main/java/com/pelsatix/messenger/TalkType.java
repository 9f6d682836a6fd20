/*
 * Enum of talk kinds with non-contiguous codes 0, 1, 20 and 21; toTalkType maps any other code,
 * such as 2, to UNKNOWN.
 */
package com.pelsatix.messenger;

public enum TalkType {

    UNKNOWN(0),
    SUC(1),
    MUC(20),
    MUC_INVITATION(21);

    private final int value;

    TalkType(int value) {
        this.value = value;
    }

    public static TalkType toTalkType(int value) {
        for (TalkType talkType : values()) {
            if (talkType.value == value) {
                return talkType;
            }
        }

        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
