/*
 * A JSON model of an authorization response that carries a request URI and a state string, both
 * kept as plain text; unknown properties are ignored.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class AuthResult {

    private String authReqUri;
    private String state;

    public String getAuthReqUri() {
        return authReqUri;
    }

    public String getState() {
        return state;
    }

    public void setAuthReqUri(String authReqUri) {
        this.authReqUri = authReqUri;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Both values are printed in full, so logging this object writes out the URI and the
        // state.
        DebugStringBuilder builder = DebugStringBuilder.create(AuthResult.class.getSimpleName());
        builder.appendField("authReqUri", authReqUri);
        builder.appendField("state", state);
        return builder.build();
    }
}
