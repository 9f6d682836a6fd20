/*
 * Manages tags and tagged stock messages through the private API at version V1. It creates and
 * lists tags for a JID, sends a body-less request for one tag, fetches the messages under a tag
 * and sets the tags of a stock message. Each method builds token headers, wraps them with any body
 * in an HttpEntity and passes the encoded URI to an inherited helper: submit when there is a body,
 * retrieve for reads and invoke when nothing is read back. The class has no fields, so calls share
 * no state.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.HeaderKey;
import com.pelsatix.messenger.rest.HeaderValue;
import com.pelsatix.messenger.rest.json.Request.TagIds;
import com.pelsatix.messenger.rest.json.Response.Tag;
import com.pelsatix.messenger.rest.json.Response.TaggedMessages;
import com.pelsatix.messenger.rest.json.Response.Tags;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

import java.util.Locale;

public class TagRestService extends BaseRestService {

    public Tag createTag(String jid, com.pelsatix.messenger.rest.json.Request.Tag tagData) {
        ArgumentValidator.checkNotNull(tagData, "tagData");

        HttpHeaders httpHeaders = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(tagData, httpHeaders);

        // createTag and fetchTags build the same tag/{jid} URI; only the helper used and the
        // presence of a body differ.
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "tag/" + jid);
        return submit(builder.build().encode().toUri(), request, Tag.class);
    }

    /**
     * Fetches tagged messages.
     *
     * @param tagId Tag ID.
     * @return Tagged Messages.
     */
    public TaggedMessages resolveUri(String tagId) {
        ArgumentValidator.checkNotNull("tagId", tagId);

        HttpHeaders headers = createTokenHeaders();
        // The locale choice matches the one for recent messages: a JVM default language of "ja"
        // sends LOCALE_JP, and any other language sends LOCALE_EN.
        if (Locale.getDefault().getLanguage().equals("ja")) {
            headers.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_JP.getValue());
        } else {
            headers.set(HeaderKey.LOCALE.getValue(), HeaderValue.LOCALE_EN.getValue());
        }
        HttpEntity<?> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "stockMessages/" + tagId);
        return retrieve(builder.build().encode().toUri(), request, TaggedMessages.class);
    }

    /**
     * Fetches tags.
     *
     * @param jid JID to fetch tags.
     * @return returns tags of jid.
     */
    public Tags fetchTags(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        HttpHeaders httpHeaders = createTokenHeaders();

        HttpEntity<?> request = new HttpEntity<>(httpHeaders);

        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "tag/" + jid);
        return retrieve(builder.build().encode().toUri(), request, Tags.class);
    }

    /**
     * Sends a request without a body for the given tag.
     *
     * @param tagId Tag ID.
     */
    public void resolvePrivateUri(String tagId) {
        ArgumentValidator.checkNotNull(tagId, "tagId");

        HttpHeaders httpHeaders = createTokenHeaders();

        // The explicit null body gives an entity that carries only the token headers; invoke gets
        // no response type, so nothing is read.
        HttpEntity<?> request = new HttpEntity<>(null, httpHeaders);

        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "tag/" + tagId);
        invoke(builder.build().encode().toUri(), request, null);
    }

    /**
     * Update stock message tags.
     *
     * @param stanzaId Id of stock message.
     * @param jid      SUC jid.
     * @param tagIds   Tag ids for stock message.
     */
    public void updateStockMessageTags(String stanzaId, String jid, TagIds tagIds) {
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
        ArgumentValidator.checkNotNull(jid, "jid");

        HttpHeaders httpHeaders = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(tagIds, httpHeaders);
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "stockMessages/" + stanzaId + "/" + jid);
        // The response is parsed as TagIds but not returned; the path is
        // stockMessages/{stanzaId}/{jid}, e.g. stockMessages/s1/room@host.
        submit(builder.build().encode().toUri(), request, TagIds.class);
    }
}
