package com.pelsatix.messenger.service;

import com.pelsatix.messenger.smack.service.VersionService;

/**
 * Exposes the XMPP-side VersionService: getConnectionStatus fetches version info through the
 * locator on every call.
 */
public class SmackAwareService extends ServiceBase {
    private VersionService getSmackManager() {
        return getSmackService(VersionService.class);
    }

    public VersionService.Info getConnectionStatus() {
        return getSmackManager().fetchVersion();
    }
}
