package com.pelsatix.messenger.http;

/**
 * Thrown to indicate over the limit count on file upload.
 */
public final class UploadLimitCountException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a fixed message; the limit and the actual count are not kept.
     */
    public UploadLimitCountException() {
        super("Over the limit count on upload");
    }
}
