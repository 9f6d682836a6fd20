/*
 * Enum of send states coded 0 to 3; toSendStatus scans the constants and returns UNKNOWN for any
 * code without a match.
 */
package com.pelsatix.messenger;

public enum SendStatus {

    UNKNOWN(0),
    SENDING(1),
    SUCCEEDED(2),
    FAILED(3);

    private final int value;

    SendStatus(int value) {
        this.value = value;
    }

    public static SendStatus toSendStatus(int value) {
        for (SendStatus sendStatus : values()) {
            if (sendStatus.value == value) {
                return sendStatus;
            }
        }

        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
