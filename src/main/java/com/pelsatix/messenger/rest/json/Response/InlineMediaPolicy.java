/*
 * A JSON model of three inline media switches for image previews, website previews and
 * editability. Each reads as false when absent, and unknown properties are ignored.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class InlineMediaPolicy {

    /**
     * The annotations repeat the names Jackson would derive anyway. With no toString override,
     * logging this object prints Object's default identity string.
     */
    @JsonProperty("imagePreviewEnabled")
    private boolean imagePreviewEnabled;

    @JsonProperty("websitePreviewEnabled")
    private boolean websitePreviewEnabled;

    @JsonProperty("editable")
    private boolean editable;

    public boolean isEditable() {
        return editable;
    }

    public boolean isImagePreviewEnabled() {
        return imagePreviewEnabled;
    }

    public boolean isWebsitePreviewEnabled() {
        return websitePreviewEnabled;
    }
}
