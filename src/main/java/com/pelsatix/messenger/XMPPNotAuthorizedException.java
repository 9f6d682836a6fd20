/*
 * Unchecked exception with just the default constructor and no message.
 */
package com.pelsatix.messenger;

public class XMPPNotAuthorizedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
