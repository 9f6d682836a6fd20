package com.pelsatix.messenger.http;

/**
 * Thrown to indicate over the limit size on file upload.
 */
public final class UploadLimitSizeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a fixed message; the limit and the actual size are not kept.
     */
    public UploadLimitSizeException() {
        super("Over the limit size on upload");
    }
}
