/*
 * Final unchecked exception that only wraps a cause, letting a checked failure propagate
 * undeclared.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public final class FileDownloadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileDownloadException(final Throwable cause) {
        super(cause);
    }

}
