package com.pelsatix.messenger.rest;

import org.springframework.http.HttpStatus;

/**
 * Unchecked exception RestClient throws for a non-404 4xx reply with a body. It keeps the raw body
 * text and the status for callers to inspect, and has no message.
 */
public class RestErrorException extends RuntimeException {

    private String responseString;

    private HttpStatus httpStatus;

    public RestErrorException(String responseString, HttpStatus httpStatus) {
        this.responseString = responseString;
        this.httpStatus = httpStatus;
    }

    public String getErrorResponseString() {
        return responseString;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
