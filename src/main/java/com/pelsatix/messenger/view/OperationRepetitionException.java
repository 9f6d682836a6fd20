package com.pelsatix.messenger.view;

/**
 * An exception that occurred by repetition of the operation.
 */
public final class OperationRepetitionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it; it carries no message or cause.
     */
    public OperationRepetitionException() {
        super();
    }

}
