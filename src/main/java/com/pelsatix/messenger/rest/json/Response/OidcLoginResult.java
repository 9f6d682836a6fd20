/*
 * Carries the user id and password returned by an OIDC login, read from JSON by Jackson.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Result of an OIDC login: the account the app then logs in with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcLoginResult {

    /**
     * No setters are declared, so outside deserialization neither field can be changed once it is
     * read.
     */
    private String userId;
    private String password;

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(OidcLoginResult.class.getSimpleName());
        builder.appendField("userId", userId);
        builder.appendField("password", password);
        return builder.build();
    }
}
