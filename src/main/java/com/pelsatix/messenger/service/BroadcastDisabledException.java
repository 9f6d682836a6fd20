/*
 * Checked exception with no message, cause or fields; only its type carries meaning.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public class BroadcastDisabledException extends Exception {
}
