/*
 * Final unchecked exception with no message or data; serialVersionUID is fixed at 1.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public final class RoomVersionMismatchException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
