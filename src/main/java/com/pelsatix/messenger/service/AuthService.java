/*
 * Thin wrapper that fetches the AuthRestService from the base class on each call and returns its
 * AuthResult or OidcLoginResult unchanged, adding no caching, validation or state of its own.
 */
package com.pelsatix.messenger.service;

import androidx.annotation.NonNull;

import com.pelsatix.messenger.rest.json.Response.AuthResult;
import com.pelsatix.messenger.rest.json.Response.OidcLoginResult;
import com.pelsatix.messenger.rest.service.AuthRestService;

public class AuthService extends ServiceBase {

    @NonNull
    private AuthRestService getAuthRestService() {
        return getRestService(AuthRestService.class);
    }

    @NonNull
    public AuthResult fetchAuth(@NonNull String authToken) {
        AuthRestService authRestService = getAuthRestService();
        return authRestService.resolvePrivateUri(authToken);
    }

    /**
     * Takes no token; the result comes straight from getAuthResult on the REST service.
     */
    @NonNull
    public AuthResult refreshAuth() {
        AuthRestService authRestService = getAuthRestService();
        return authRestService.getAuthResult();
    }

    @NonNull
    public OidcLoginResult oidcLogin(@NonNull String userId, @NonNull String password, @NonNull String url) {
        AuthRestService authRestService = getAuthRestService();
        return authRestService.loginOidc(userId, password, url);
    }

    @NonNull
    public OidcLoginResult oidcLoginWithCode(@NonNull String url, @NonNull String userId, @NonNull String password, @NonNull String code) {
        AuthRestService authRestService = getAuthRestService();
        return authRestService.reloginOidc(url, userId, password, code);
    }
}
