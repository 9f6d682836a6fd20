/*
 * A JSON model of two strings, a sign-in resource and a referer. Each is exposed twice, through a
 * get-prefixed getter and through a plain-named accessor that returns the same field.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class LomSetting {

    /**
     * The annotations keep both fields bound even without the get-prefixed getters, since the
     * plain accessors are not bean getters.
     */
    @JsonProperty("signInResource")
    private String signInResource;

    @JsonProperty("referer")
    private String referer;

    public String getReferer() {
        return referer;
    }

    public String getSignInResource() {
        return signInResource;
    }

    public String referer() {
        return referer;
    }

    public String signInResource() {
        return signInResource;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(LomSetting.class.getSimpleName());
        builder.appendField("signInResource", signInResource);
        builder.appendField("referer", referer);
        return builder.build();
    }
}
