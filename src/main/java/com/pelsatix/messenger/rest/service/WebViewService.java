/*
 * Retrieves the WebViewSetting for an id from API version V1_1, sending token headers.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.WebViewSetting;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class WebViewService extends BaseRestService {

    public WebViewSetting fetchWebViewSetting(String jid, int version) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1_1, "WebView");
        builder.queryParam("id",jid);
        // Version is sent only when it is zero or more: 4 gives "?id=...&version=4", while -1
        // sends the id parameter alone.
        if (version >= 0) {
            builder.queryParam("version", String.valueOf(version));
        }
        return retrieve(builder.build().encode().toUri(), request, WebViewSetting.class);
    }
}
