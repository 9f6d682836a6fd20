/*
 * Registers a terminal over the Smack-based TerminalService at login and keeps the returned
 * session id in a field. logout passes that id back when unregistering, so it relies on an earlier
 * login on the same instance.
 */
package com.pelsatix.messenger.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelsatix.messenger.smack.service.TerminalService;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class SessionService extends ServiceBase {

    /**
     * Null until login sets it; each login replaces it and logout leaves it as is.
     */
    private String sessionId;

    @NonNull
    private TerminalService getTerminalService() {
        return getSmackService(TerminalService.class);
    }

    @WorkerThread
    public void login(@NonNull String terminal, @NonNull String emulator, @NonNull String emulatorVersion, @NonNull String platform) {
        ArgumentValidator.checkNotNull(terminal, "jid");

        TerminalService terminalService = getTerminalService();
        sessionId = terminalService.registerTerminal(terminal, emulator, emulatorVersion, platform);
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    @WorkerThread
    public void logout(@NonNull String terminal) {
        ArgumentValidator.checkNotNull(terminal, "jid");

        TerminalService terminalService = getTerminalService();
        terminalService.unregisterTerminal(terminal, sessionId);
    }
}
