/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package com.pelsatix.messenger.smack.service;

public class AlreadyCanceledException extends RuntimeException {
}
