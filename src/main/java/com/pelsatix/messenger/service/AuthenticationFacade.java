/*
 * Exposes account operations to callers: login and register pass the credentials to two different
 * calls of the REST authentications service. Reading the stored account and saving an
 * authentication go through the repository AuthenticationService, which is looked up from the
 * service locator on every call.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.UserSetting;
import com.pelsatix.messenger.repository.AuthenticationService;
import com.pelsatix.messenger.rest.json.Response.ServerConfig;
import com.pelsatix.messenger.rest.service.AuthenticationsRestService;

public class AuthenticationFacade extends ServiceBase {

    private AuthenticationService getAccountStore() {
        // The fully qualified name refers to the same AuthenticationService type that is imported
        // above.
        return getManager(com.pelsatix.messenger.repository.AuthenticationService.class);
    }

    private AuthenticationsRestService getAuthenticationsRestService() {
        return getRestService(AuthenticationsRestService.class);
    }

    public void login(final String userName, final String password) {
        getAuthenticationsRestService().authenticateUser(userName, password);
    }

    /**
     * Register
     */
    public void register(final String userName, final String password) {
        // Sends the credentials through authenticateSmartDevice, not through authenticateUser as
        // login does.
        getAuthenticationsRestService().authenticateSmartDevice(userName, password);
    }

    /**
     * Returns the stored account name, or null if none is stored.
     */
    public String getAccountName() {
        UserSetting setting = getAccountStore().getAuthentication();
        return setting != null ? setting.getValue() : null;
    }

    /**
     * Saves the given authentication.
     */
    public void saveAuthentication(final ServerConfig.Authentication authentication) {
        getAccountStore().saveAuthentication(authentication);
    }

    /**
     * Returns the stored account id, or null if none is stored.
     */
    public String getAccountId() {
        // Reads the same stored setting as getAccountName but returns its key rather than its
        // value.
        UserSetting setting = getAccountStore().getAuthentication();
        return setting != null ? setting.getKey() : null;
    }
}
