package com.pelsatix.messenger.dao;

/**
 * Unchecked. Thrown when no subject row has the given row id; the message is "id=" plus the id.
 */
public final class SubjectNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SubjectNotFoundException(long id) {
        super("id=" + id);
    }
}
