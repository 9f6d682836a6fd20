/*
 * Thrown by XmppConnectionManager when a method needs a connection that does not exist.
 */
package com.pelsatix.messenger.smack;

public final class XmppConnectionNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
