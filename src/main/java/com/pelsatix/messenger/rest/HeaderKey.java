package com.pelsatix.messenger.rest;

/**
 * Names of the request headers the REST services set beside the token and client headers.
 */
public enum HeaderKey {

    LOCALE("Accept-Language");

    private final String value;

    HeaderKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
