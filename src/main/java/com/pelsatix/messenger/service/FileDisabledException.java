/*
 * Checked exception carrying no message, cause or fields; callers match it by type.
 */
package com.pelsatix.messenger.service;

@SuppressWarnings("serial")
public class FileDisabledException extends Exception {
}
