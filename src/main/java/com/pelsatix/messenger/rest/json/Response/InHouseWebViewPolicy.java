/*
 * A JSON model of the in-app web view policy, holding three switches and a collection id, each
 * read from a JSON key that differs from its field name. Some accessors use the isX form and
 * others are plain-named methods that return the same fields.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class InHouseWebViewPolicy {

    @JsonProperty("isEnabled")
    private boolean webViewEnabled;

    /**
     * The JSON key smartDeviceWebViewId lands in this field. Its accessor webViewCollectionId() is
     * not a bean getter, so Jackson binds the field only through this annotation.
     */
    @JsonProperty("smartDeviceWebViewId")
    private String webViewCollectionId;

    @JsonProperty("isWebViewToolDisplayEnabled")
    private boolean isWebViewToolDisplayEnabled;

    /**
     * externalActionEnabled() is not a bean-style getter either, so this annotation is the only
     * thing that binds the field.
     */
    @JsonProperty("isExternalActionEnabled")
    private boolean externalActionEnabled;

    public boolean externalActionEnabled() {
        return externalActionEnabled;
    }

    public boolean isWebViewEnabled() {
        return webViewEnabled;
    }

    public boolean isWebViewToolDisplayEnabled() {
        return isWebViewToolDisplayEnabled;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(InHouseWebViewPolicy.class.getSimpleName());
        // The log labels differ from the JSON keys (isWebViewEnabled here, isEnabled on the wire),
        // so logged names cannot be searched for in raw responses.
        builder.appendField("isWebViewEnabled", webViewEnabled);
        builder.appendField("webViewCollectionId", webViewCollectionId);
        builder.appendField("isWebViewToolDisplayEnabled", isWebViewToolDisplayEnabled);
        builder.appendField("externalActionEnabled", externalActionEnabled);
        return builder.build();
    }

    public String webViewCollectionId() {
        return webViewCollectionId;
    }
}
