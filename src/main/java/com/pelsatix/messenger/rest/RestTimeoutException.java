/*
 * Unchecked exception RestClient throws when a connect or read times out.
 */
package com.pelsatix.messenger.rest;

public class RestTimeoutException extends RuntimeException {

    public RestTimeoutException(String error) {
        super(error);
    }
}
