/*
 * Top-level web view configuration with a banner id, a portal-format flag, a version and a list of
 * WebViewSettingData entries, filled by Jackson with unknown keys skipped; toString prints
 * version, flag and banner id before the nested list.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class WebViewSetting {

    private String bannerId;

    /**
     * The annotation fixes the JSON name isPortalFormat for the field, whose getter is
     * getIsPortalFormat.
     */
    @JsonProperty("isPortalFormat")
    private boolean isPortalFormat;

    /**
     * Bound to the JSON key usageSettings; stays null, not empty, when that key is absent.
     */
    @JsonProperty("usageSettings")
    private List<WebViewSettingData> settings;

    /**
     * Reads as 0 when missing from the JSON.
     */
    private int version;

    public String getBannerId() {
        return bannerId;
    }

    public boolean getIsPortalFormat() {
        return isPortalFormat;
    }

    public List<WebViewSettingData> getSettings() {
        return settings;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(WebViewSetting.class.getSimpleName());
        builder.appendField("version", version);
        builder.appendField("isPortalFormat", isPortalFormat);
        builder.appendField("bannerId", bannerId);
        builder.appendList(settings);
        return builder.build();
    }
}
