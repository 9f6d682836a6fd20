/*
 * Enum of talk priorities coded 0 to 3, derived from a TalkType rather than looked up by code.
 */
package com.pelsatix.messenger;

public enum TalkPriority {

    UNKNOWN(0),
    LOW(1),
    NORMAL(2),
    HIGH(3);

    private final int value;

    TalkPriority(int value) {
        this.value = value;
    }

    public static TalkPriority toTalkPriority(TalkType talkType) {
        switch (talkType) {
            case SUC:
            case MUC:
                return NORMAL;
            case MUC_INVITATION:
                return HIGH;
            case UNKNOWN:
            // For example MUC_INVITATION gives HIGH (3) and UNKNOWN gives LOW (1); this switch
            // never yields the UNKNOWN priority.
            default:
                return LOW;
        }
    }

    public static int toTalkPriorityValue(TalkType talkType) {
        return toTalkPriority(talkType).getValue();
    }

    public int getValue() {
        return value;
    }
}
