/*
 * Lets a stanza hand back raw text, which sendIq turns into an exception.
 */
package com.pelsatix.messenger.smack;

public interface ErrorContentProvider {

    String getContent();
}
