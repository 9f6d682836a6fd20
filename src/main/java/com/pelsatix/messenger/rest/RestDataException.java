/*
 * Unchecked exception that carries only the given text as its message.
 */
package com.pelsatix.messenger.rest;

public class RestDataException extends RuntimeException {

    public RestDataException(String error) {
        super(error);
    }
}
