/*
 * Calls four OIDC endpoints under the versioned /rest/ root. Each method builds JSON headers that
 * carry the client header but no token, wraps them in an entity with no body, and adds its query
 * parameters to the builder. It then passes the encoded URI to submit, which forwards it to the
 * client's post call. The inherited RestClient must be set before any call, because building the
 * URI goes through it.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.AuthResult;
import com.pelsatix.messenger.rest.json.Response.OidcLoginResult;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class AuthRestService extends BaseRestService {

    public AuthRestService() {
    }

    /**
     * Sends userId as the only query parameter to oidc/reauth. encode() percent-encodes it, so a
     * userId of "a b" goes out as userId=a%20b.
     */
    public AuthResult resolvePrivateUri(String userId) {
        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/reauth");
        builder.queryParam("userId", userId);
        return submit(builder.build().encode().toUri(), entity, AuthResult.class);
    }

    /**
     * Same request shape as the method above, but on oidc/auth with no query parameters at all.
     */
    public AuthResult getAuthResult() {
        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/auth");

        return submit(builder.build().encode().toUri(), entity, AuthResult.class);
    }

    public OidcLoginResult loginOidc(String code, String sessionState, String sessionDeviceId) {

        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/login");
        {
            builder.queryParam("code", code);
            builder.queryParam("sessionState", sessionState);
            builder.queryParam("deviceId", sessionDeviceId);
        }
        return submit(builder.build().encode().toUri(), entity, OidcLoginResult.class);
    }

    /**
     * Differs from loginOidc only in the oidc/relogin path and the extra userId parameter, which
     * is appended last. sessionDeviceId is still sent under the name deviceId.
     */
    public OidcLoginResult reloginOidc(String userId, String code, String sessionState, String sessionDeviceId) {

        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/relogin");
        {
            builder.queryParam("code", code);
            builder.queryParam("sessionState", sessionState);
            builder.queryParam("deviceId", sessionDeviceId);
            builder.queryParam("userId", userId);
        }
        return submit(builder.build().encode().toUri(), entity, OidcLoginResult.class);
    }

}
