package com.pelsatix.messenger.rest;

/**
 * Values for the headers named in HeaderKey. The locale is Japanese or, for every other
 * language, English.
 */
public enum HeaderValue {

    LOCALE_JP("ja"),
    LOCALE_EN("en");

    private final String value;

    HeaderValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
