package com.pelsatix.messenger.http;

/**
 * Thrown to indicate that an unexpected HTTP response code.
 */
public final class UnexpectedResponseCodeHttpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    /**
     * The code is also put in the message, so 500 gives "Unexpected response code: 500".
     */
    public UnexpectedResponseCodeHttpException(int code) {
        super("Unexpected response code: " + code);

        this.code = code;
    }

    /**
     * Returns an HTTP response code.
     *
     * @return the HTTP response code.
     */
    public int getCode() {
        return code;
    }
}
