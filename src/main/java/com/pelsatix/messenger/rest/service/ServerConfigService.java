/*
 * Fetches the server initialization settings as a ServerConfig through the inherited retrieve
 * helper.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.ServerConfig;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class ServerConfigService extends BaseRestService {

    /**
     * Fetches a ServerConfig JSON.
     *
     * @return the ServerConfig object.
     */
    public ServerConfig fetchServerConfig() {
        // Uses createHeaders rather than token headers, with the plain buildRestUri, unlike the
        // private-API calls in the other services.
        HttpHeaders headers = createHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);
        return retrieve(buildRestUri(APIVersion.V1, "servers/initialization").build().encode().toUri(), request, ServerConfig.class);
    }
}
