/*
 * One web view entry: home URL, title, icon id, a numeric method and four key/value lists built
 * from the Body, Cookie, Header and Param data classes; Jackson fills it, and several JSON keys
 * differ from the Java names.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class WebViewSettingData {
    /**
     * Bound to JSON key body and exposed as getBodyParams.
     */
    @JsonProperty("body")
    private List<WebViewBodyData> body;

    /**
     * Any list absent from the JSON stays null, so callers must check before iterating.
     */
    private List<WebViewCookieData> cookies;

    private List<WebViewHeaderData> headers;

    private String homeUrl;

    /**
     * JSON key icon, exposed as getIconId.
     */
    @JsonProperty("icon")
    private String iconId;

    /**
     * Plain int with no mapping here; 0 when the JSON omits it.
     */
    private int method;

    /**
     * JSON key params, exposed as getQueryParams.
     */
    @JsonProperty("params")
    private List<WebViewParamData> params;

    private String title;

    /**
     * JSON key usageSettingId, exposed as getWebViewId.
     */
    @JsonProperty("usageSettingId")
    private String webViewId;

    public List<WebViewBodyData> getBodyParams() {
        return body;
    }

    public List<WebViewCookieData> getCookies() {
        return cookies;
    }

    public List<WebViewHeaderData> getHeaders() {
        return headers;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getIconId() {
        return iconId;
    }

    public int getMethod() {
        return method;
    }

    public List<WebViewParamData> getQueryParams() {
        return params;
    }

    public String getTitle() {
        return title;
    }

    public String getWebViewId() {
        return webViewId;
    }

    /**
     * Scalar fields print first, then cookies, headers, body and params in that order.
     */
    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(WebViewSettingData.class.getSimpleName());
        builder.appendField("webViewId", webViewId);
        builder.appendField("homeUrl", homeUrl);
        builder.appendField("title", title);
        builder.appendField("method", method);
        builder.appendField("iconId", iconId);
        builder.appendList(cookies);
        builder.appendList(headers);
        builder.appendList(body);
        builder.appendList(params);
        return builder.build();
    }
}
