/*
 * Submits two kinds of notifications to the private API, one to a subject broadcast path and one
 * to a talk messages path. Each sends a small UseTimeRequest body and a locale header chosen from
 * the device language.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.HeaderKey;
import com.pelsatix.messenger.rest.HeaderValue;
import com.pelsatix.messenger.rest.json.Request.UseTimeRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

import java.util.Locale;

public class UseTimeService extends BaseRestService {

	public void resolvePrivateUri(String tagId) {
        HttpHeaders httpHeaders = createTokenHeaders();
        // A default language of "ja" selects LOCALE_JP; any other language, such as "fr", selects
        // LOCALE_EN.
        if (Locale.getDefault().getLanguage().equals("ja")) {
            httpHeaders.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_JP.getValue());
        } else {
            httpHeaders.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_EN.getValue());
        }
        UseTimeRequest useTimeRequest = new UseTimeRequest();
        useTimeRequest.setJid("dummy");
        HttpEntity<?> entity = new HttpEntity<>(useTimeRequest, httpHeaders);
        // tagId is joined into the path before encode(), which then percent-escapes any characters
        // not allowed in a path.
        submit(buildPrivateApiUri(APIVersion.V1,
                "subjects/" + tagId + "/broadcast").build().encode().toUri(), entity, null);
    }

    /**
     * Same headers and body as resolvePrivateUri, but the target is "talks/{jid}/messages" instead
     * of "subjects/{tagId}/broadcast".
     */
    public void resolveUri(String jid) {
        HttpHeaders httpHeaders = createTokenHeaders();
        if (Locale.getDefault().getLanguage().equals("ja")) {
            httpHeaders.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_JP.getValue());
        } else {
            httpHeaders.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_EN.getValue());
        }
        UseTimeRequest useTimeRequest = new UseTimeRequest();
        useTimeRequest.setJid("dummy");
        HttpEntity<?> entity = new HttpEntity<>(useTimeRequest, httpHeaders);
        submit(buildPrivateApiUri(APIVersion.V1,
                "talks/" + jid + "/messages").build().encode().toUri(), entity, null);
    }
}
