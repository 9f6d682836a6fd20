/*
 * Unchecked error raised when connecting to the HTTP server times out.
 */
package com.pelsatix.messenger.http;

public class HttpTimeOutException extends RuntimeException {

    public HttpTimeOutException(String detailMessage) {
        super(detailMessage);
    }
}
