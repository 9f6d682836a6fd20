/*
 * Unchecked exception whose message puts a fixed parse-failure prefix before the given text.
 */
package com.pelsatix.messenger.rest;

public class RestJsonParseException extends RuntimeException {

    public RestJsonParseException(String message) {
        super("Failed to parse response json: " + message);
    }

}
