/*
 * Maps the error codes a server sends to enum constants, with UNKNOWN as the fallback for anything
 * unlisted.
 */
package com.pelsatix.messenger.rest;

public enum ErrorKey {

    UNKNOWN("UNKNOWN"),

    // ----- Smart Device
    SMART_DEVICE_UNAUTHORIZED("SMART_DEVICE_UNAUTHORIZED"),
    SMART_DEVICE_AUTH_MAIL_ADDRESSES("SMART_DEVICE_AUTH_MAIL_ADDRESSES"),
    SMART_DEVICE_LOCKED("SMART_DEVICE_LOCKED"),

    // ----- Password
    PASSWORD_OLD_POLICY("POLICY_OLD"),
    PASSWORD_MAX_LENGTH("PASSWORD_MAX_LENGTH"),
    PASSWORD_MIN_LENGTH("PASSWORD_MIN_LENGTH"),
    PASSWORD_NUMBER_REQUIRED("PASSWORD_NUMBER_REQUIRED"),
    PASSWORD_SYMBOL_REQUIRED("PASSWORD_SYMBOL_REQUIRED"),
    PASSWORD_ALPHABET_REQUIRED("PASSWORD_ALPHABET_REQUIRED"),
    PASSWORD_CASE_SENSITIVITY_REQUIRED("PASSWORD_CASE_SENSITIVITY_REQUIRED"),
    PASSWORD_CURRENT_PASSWORD_MISMATCHED("PASSWORD_CURRENT_PASSWORD_MISMATCHED"),
    PASSWORD_PREVIOUS_PASSWORD_MATCHED("PASSWORD_PREVIOUS_PASSWORD_MATCHED"),
    PASSWORD_NOT_EDITABLE("PASSWORD_NOT_EDITABLE"),
    PASSWORD_FORBIDDEN_CHARACTERS_CONTAINED("PASSWORD_FORBIDDEN_CHARACTERS_CONTAINED");

    /**
     * Linear, case-sensitive scan over the wire values, not the constant names. "POLICY_OLD" gives
     * PASSWORD_OLD_POLICY, while "PASSWORD_OLD_POLICY" gives UNKNOWN, as do null and any other
     * unlisted code.
     */
    public static ErrorKey toError(String value) {
        for (ErrorKey error : ErrorKey.values()) {
            if (error.getValue().equals(value)) {
                return error;
            }
        }
        return UNKNOWN;
    }

    private final String value;

    ErrorKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
