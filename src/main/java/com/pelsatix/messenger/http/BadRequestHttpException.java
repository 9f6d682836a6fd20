package com.pelsatix.messenger.http;

/**
 * Thrown to indicate that bad request error.
 */
public final class BadRequestHttpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a fixed message; the response code and body are not kept.
     */
    public BadRequestHttpException() {
        super("Bad request.");
    }
}
