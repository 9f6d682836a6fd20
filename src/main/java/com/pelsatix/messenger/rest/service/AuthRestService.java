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

    public AuthResult reauth(String userId) {
        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/reauth");
        builder.a("userId", userId);
        return submit(builder.a().a().l(), entity, AuthResult.class);
    }

    public AuthResult getAuthResult() {
        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/auth");

        return submit(builder.a().a().l(), entity, AuthResult.class);
    }

    public OidcLoginResult loginOidc(String code, String sessionState, String sessionDeviceId) {

        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/login");
        {
            builder.a("code", code);
            builder.a("sessionState", sessionState);
            builder.a("deviceId", sessionDeviceId);
        }
        return submit(builder.a().a().l(), entity, OidcLoginResult.class);
    }

    public OidcLoginResult reloginOidc(String userId, String code, String sessionState, String sessionDeviceId) {

        HttpHeaders headers = createHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "oidc/relogin");
        {
            builder.a("code", code);
            builder.a("sessionState", sessionState);
            builder.a("deviceId", sessionDeviceId);
            builder.a("userId", userId);
        }
        return submit(builder.a().a().l(), entity, OidcLoginResult.class);
    }

}
