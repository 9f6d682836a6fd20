package com.pelsatix.messenger.service;

import com.pelsatix.messenger.rest.json.Response.ServerConfig;
import com.pelsatix.messenger.rest.service.ServerConfigService;

/**
 * Caches the server's XMPP and authentication settings from one REST fetch, loading lazily when a
 * getter finds its part missing. clear drops both parts so the next getter fetches again.
 */
public class XmppServerConfig extends ServiceBase {

    private ServerConfig.Xmpp xmpp;

    private ServerConfig.Authentication authentication;

    private AuthenticationFacade getAuthService() {
        return getService(AuthenticationFacade.class);
    }

    private ServerConfigService getServerConfigService() {
        return getRestService(ServerConfigService.class);
    }

    public void load() {
        final ServerConfig serverConfig = getServerConfigService().fetchServerConfig();
        // Both fields are replaced together from the same response.
        this.xmpp = serverConfig.getXmpp();
        this.authentication = serverConfig.getAuthentication();
    }

    public ServerConfig.Authentication getAuthentication() {
        // Only authentication is checked here, so a cached xmpp part is also refetched when
        // authentication is null.
        if (authentication == null) {
            load();
        }
        return authentication;
    }

    public String getDomain() {
        if (xmpp == null) {
            load();
        }
        return xmpp.getDomain();
    }

    public String getHostName() {
        if (xmpp == null) {
            load();
        }
        return xmpp.getHostName();
    }

    public int getKeepAliveInterval() {
        if (xmpp == null) {
            load();
        }
        return xmpp.getKeepAliveInterval();
    }

    public String getAuthMethod() {
        // Unlike the other getters, this fetches on every call, refreshing both cached parts.
        load();
        return authentication.getMethod();
    }

    public int getPort() {
        if (xmpp == null) {
            load();
        }
        return xmpp.getPort();
    }

    public void clear() {
        this.xmpp = null;
        this.authentication = null;
    }
}
