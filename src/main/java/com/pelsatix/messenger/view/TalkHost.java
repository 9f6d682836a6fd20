/*
 * Contract a hosting screen implements so views can query sign-in state and the current jid, look
 * up components and services by class, and set a busy flag and title. ThrottleGuard and
 * ViewPreference get their stores through getService.
 */
package com.pelsatix.messenger.view;

import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.message.MessageParser;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.repository.RepositoryInitializer;
import com.pelsatix.messenger.service.ServiceLocatorAware;

public interface TalkHost {
    boolean isSignedIn();

    SystemMessageParser getSession();

    MessageParser getUserSettings();

    <T extends RepositoryInitializer> T getComponent(Class<T> type);

    String getCurrentJid();

    void setBusy2(boolean busy);

    <T extends ServiceLocatorAware> T getService(Class<T> type);

    void setTitle(String args);

    SessionManager getRepository();

    String getToken();

    /**
     * The talk or room on screen, read back through getToken; null when none is open.
     */
    void setActiveTalk(String jid);
}
