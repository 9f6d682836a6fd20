/*
 * Unchecked exception RestClient throws for a 404, carrying the error message.
 */
package com.pelsatix.messenger.rest;

public class NotFoundRestException extends RuntimeException {

    public NotFoundRestException(String error) {
        super(error);
    }
}
