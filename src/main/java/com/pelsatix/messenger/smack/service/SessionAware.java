/*
 * Marks a component that is handed the XmppSession it should use.
 */
package com.pelsatix.messenger.smack.service;

public interface SessionAware {
    void setSession(XmppSession session);
}
