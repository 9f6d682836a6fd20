/*
 * Unchecked exception recording a response code and an optional error text, both folded into its
 * message.
 */
package com.pelsatix.messenger.rest;

public class UnexpectedResponseRestException extends RuntimeException {

    private final int code;
    private String errorMessage;

    public UnexpectedResponseRestException(int code, String message) {
        // Example: code 500 with message "x" gives "Unexpected response code: 500,
        // errorMessage:x".
        super("Unexpected response code: " + code + ", errorMessage:" +message);
        this.code = code;
        this.errorMessage = message;
    }

    public int getCode() {
        return code;
    }

    public String geterrorMessage() {
        return errorMessage;
    }


    /**
     * This constructor leaves errorMessage null, so geterrorMessage returns null.
     */
    public UnexpectedResponseRestException(int code) {
        super("Unexpected response code: " + code);
        this.code = code;
    }
}
