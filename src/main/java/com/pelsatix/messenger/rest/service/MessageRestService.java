/*
 * Wraps the message-related REST calls: returning a stanza, forwarding an uploaded file to another
 * talk, and fetching recent messages, a single message or a translation. Each method builds token
 * headers with createTokenHeaders and wraps them in an HttpEntity, with a body only when
 * forwarding. It then builds and encodes a URI under an API version and hands both to an inherited
 * helper: invoke when no result is read, submit when a request body yields a typed result, and
 * retrieve for typed reads. The class has no fields, so its methods can be called in any order.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.HeaderKey;
import com.pelsatix.messenger.rest.HeaderValue;
import com.pelsatix.messenger.rest.json.Request.FileData;
import com.pelsatix.messenger.rest.json.Request.ForwardingFile;
import com.pelsatix.messenger.rest.json.Response.SucMessage;
import com.pelsatix.messenger.rest.json.Response.SucMessages;
import com.pelsatix.messenger.rest.json.Response.Translation;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

import java.util.Locale;

public class MessageRestService extends BaseRestService {

    /**
     * Passes invoke a null body and a null response type, so no result is read back; jid and
     * stanzaId are placed in the path as given.
     */
    public void sendReturn(String jid, String stanzaId) {
        HttpHeaders httpHeaders = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(null, httpHeaders);
        invoke(buildRestUri(APIVersion.PUMA, "suc/" + jid + "/messages/" + stanzaId).build().encode().toUri(), request, null);
    }

    public FileData forwardFile(String id, String jid) {
        ArgumentValidator.checkNotNull("id", id);
        ArgumentValidator.checkNotNull("destinationTalkJid", jid);

        ForwardingFile forwardingFile = new ForwardingFile();
        forwardingFile.setDestinationTalkJid(jid);

        HttpHeaders httpHeaders = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(forwardingFile, httpHeaders);
        // The ForwardingFile body carries only the destination talk; the file being forwarded is
        // named by the id in the path.
        return submit(buildRestUri(APIVersion.OCELOT, "files/" + id + "/forward").build().encode().toUri(), request, FileData.class);
    }

    /**
     * Fetches recent SUC messages of a talk.
     *
     * @param talkJid      Talk JID.
     * @param baseStanzaId The base stanza ID.
     */
    public SucMessages fetchRecentMessages(String talkJid, String baseStanzaId) {
        ArgumentValidator.checkNotNull("talkJid", talkJid);

        org.springframework.http.HttpHeaders headers = createTokenHeaders();
        // The locale header follows the JVM default locale: a default of ja_JP has language "ja"
        // and sends LOCALE_JP, while en_US or fr_FR sends LOCALE_EN.
        if (Locale.getDefault().getLanguage().equals("ja")) {
            headers.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_JP.getValue());
        } else {
            headers.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_EN.getValue());
        }
        HttpEntity<?> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.ABYSSINIAN, "suc/" + talkJid + "/messages/recently");

        // A null or empty baseStanzaId leaves the query parameter out, so the URI ends at
        // messages/recently.
        if (StringUtils.isNotEmpty(baseStanzaId)) {
            builder.queryParam("baseStanzaId", baseStanzaId);
        }

        return retrieve(builder.build().encode().toUri(), request, SucMessages.class);
    }

    /**
     * Fetches Suc message.
     *
     * @param talkJid  Talk JID.
     * @param stanzaId The stanza ID.
     */
    public SucMessage fetchMessage(String talkJid, String stanzaId) {
        ArgumentValidator.checkNotNull("talkJid", talkJid);

        org.springframework.http.HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.SERVAL, "suc/" + talkJid + "/message");

        if (StringUtils.isNotEmpty(stanzaId)) {
            builder.queryParam("stanzaId", stanzaId);
        }

        return retrieve(builder.build().encode().toUri(), request, SucMessage.class);
    }

    /**
     * Fetches Translation from host.
     *
     * @param stanzaId      Stanza ID.
     * @param displayLocale Display Locale.
     */
    public Translation fetchTranslation(String stanzaId, String displayLocale) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);

        // Uses the private API base rather than buildRestUri; stanzaId and displayLocale become
        // two path segments, e.g. translate/abc/en.
        return retrieve(buildPrivateApiUri(APIVersion.V1, "translate/" + stanzaId + "/" + displayLocale)
                .build().encode().toUri(), request, Translation.class);
    }
}
