/*
 * Checked exception with no message or data; serialVersionUID is fixed at 1.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public class FileSendingNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;
}
