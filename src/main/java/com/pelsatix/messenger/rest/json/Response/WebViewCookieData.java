/*
 * Read-only cookie entry of key, value and defined flag, filled by Jackson from JSON with unknown
 * properties ignored and printed for debugging through DebugStringBuilder.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class WebViewCookieData {
    /**
     * False when absent from the JSON; key and value stay null in the same case, so callers must
     * expect nulls on partial input.
     */
    private boolean defined;

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isDefined() {
        return defined;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(WebViewCookieData.class.getSimpleName());
        builder.appendField("key", key);
        builder.appendField("value", value);
        builder.appendField("defined", defined);
        return builder.build();
    }
}
