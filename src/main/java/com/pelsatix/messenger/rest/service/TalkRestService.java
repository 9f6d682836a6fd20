/*
 * Talk-related REST calls: listing recent talks, resolving one talk, reading and writing per-talk
 * settings, pinning, hiding, showing, searching and looking up rooms. Each method creates token
 * headers and builds a URI under a fixed API version: LYNX, PUMA, BENGAL or OCELOT through
 * buildRestUri, or V1 through buildPrivateApiUri. It encodes that URI and hands it to retrieve,
 * submit or send from BaseRestService. Read calls deserialize into the nested Json* models, which
 * ignore unknown keys and expose only getters. Write calls either carry a small body, such as
 * TalkSettingsPostData, or pass the value as a query parameter.
 */
package com.pelsatix.messenger.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.SearchTalkResults;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.Date;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class TalkRestService extends BaseRestService {

    /**
     * A baseTimestamp of 0 leaves the query parameter off entirely, and that is how getRecentTalks
     * asks for the plain list. Any other value, for example 1500, yields
     * talks/recently?baseTimestamp=1500, and negative values are sent as given.
     */
    public JsonTalks fetchRecentTalks(long baseTimestamp) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(headers);
        // Recent talks come from LYNX, while single-talk lookup uses PUMA and settings use BENGAL.
        // Each endpoint is tied to its own version.
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.LYNX, "talks/recently");
        if (baseTimestamp != 0) {
            uriBuilder.queryParam("baseTimestamp", baseTimestamp);
        }

        return retrieve(uriBuilder.build().encode().toUri(), entity, JsonTalks.class);
    }

    /**
     * Fetches a single talk by jid. The jid must be non-null and becomes one path segment.
     */
    public JsonTalk resolveUri(String jid) {
        ArgumentValidator.checkNotNull("talkJid", jid);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(headers);
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.PUMA, "talks/" + jid);

        return retrieve(uriBuilder.build().encode().toUri(), entity, JsonTalk.class);
    }

    /**
     * Reads the key/value settings of one talk from the talk-settings resource, the same resource
     * setPushEnabled writes to under its pushEnabled sub-path.
     */
    public JsonTalkSettings getTalkSettings(String jid) {
        ArgumentValidator.checkNotNull("talkJid", jid);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(headers);
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.BENGAL, "talk-settings/" + jid);

        return retrieve(uriBuilder.build().encode().toUri(), entity, JsonTalkSettings.class);
    }

    //
    // Entities
    //

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class FileData {

        private String id;

        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(FileData.class.getSimpleName());
            builder.appendField("id", id);
            builder.appendField("name", name);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonRoom {

        private String jid;

        private String name;

        public String getJid() {
            return jid;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonRoom.class.getSimpleName());
            builder.appendField("jid", jid);
            builder.appendField("name", name);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonRooms {

        /**
         * count and limit are read from the response as sent and are not derived from the rooms
         * list.
         */
        private int count;

        private int limit;

        private List<JsonRoom> rooms;

        public int getCount() {
            return count;
        }

        public int getLimit() {
            return limit;
        }

        public List<JsonRoom> getRooms() {
            return rooms;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonRooms.class.getSimpleName());
            builder.appendField("count", count);
            builder.appendField("limit", limit);
            builder.appendList(rooms);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonTalk {

        private String body;

        private FileData file;

        private int highlightUnreadCount;

        /**
         * Jackson would treat the getter isPinning() as the property pinning, so the annotation on
         * the field keeps the server key isPinning bound.
         */
        @JsonProperty("isPinning")
        private boolean isPinning;

        private String jid;

        private int mentionUnreadCount;

        private String mimeType;

        private String name;

        private int replyUnreadCount;

        /**
         * Settings embedded in the talk use the same key/value shape as those returned by
         * getTalkSettings.
         */
        private List<JsonTalkSettingsData> talkSettings;

        private Date timestamp;

        /**
         * type is a raw int from the server, and no mapping to named kinds happens here.
         */
        private int type;

        private int unreadCount;

        @JsonProperty("visible")
        private boolean visible;

        public String getBody() {
            return body;
        }

        public FileData getFile() {
            return file;
        }

        public int getHighlightUnreadCount() {
            return highlightUnreadCount;
        }

        public String getJid() {
            return jid;
        }

        public int getMentionUnreadCount() {
            return mentionUnreadCount;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getName() {
            return name;
        }

        public int getReplyUnreadCount() {
            return replyUnreadCount;
        }

        public List<JsonTalkSettingsData> getTalkSettings() {
            return talkSettings;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public int getType() {
            return type;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        /**
         * True only when the response carried a file object. A missing or null file key leaves
         * file null.
         */
        public boolean hasFile() {
            return file != null;
        }

        public boolean isPinning() {
            return isPinning;
        }

        public boolean isVisible() {
            return visible;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonTalk.class.getSimpleName());
            builder.appendField("jid", jid);
            builder.appendField("name", name);
            builder.appendField("type", type);
            builder.appendField("body", body);
            builder.appendField("timestamp", timestamp);
            builder.appendField("mimeType", mimeType);
            builder.appendField("unreadCount", unreadCount);
            builder.appendField("highlightUnreadCount", highlightUnreadCount);
            builder.appendField("mentionUnreadCount", mentionUnreadCount);
            builder.appendField("replyUnreadCount", replyUnreadCount);
            builder.appendField("isPinning", isPinning);
            builder.appendField("visible", visible);
            // appendObject and appendList take no field name, so the file and the settings are
            // added after the labelled fields.
            builder.appendObject(file);
            builder.appendList(talkSettings);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonTalks {

        /**
         * The total counters are read from the server alongside the list and are not summed from
         * the talks here.
         */
        private int count;

        private List<JsonTalk> talks;

        private int totalHighlightUnreadCount;

        private int totalMentionUnreadCount;

        private int totalReplyUnreadCount;

        private int totalUnreadCount;

        public int getCount() {
            return count;
        }

        public List<JsonTalk> getTalks() {
            return talks;
        }

        public int getTotalHighlightUnreadCount() {
            return totalHighlightUnreadCount;
        }

        public int getTotalMentionUnreadCount() {
            return totalMentionUnreadCount;
        }

        public int getTotalReplyUnreadCount() {
            return totalReplyUnreadCount;
        }

        public int getTotalUnreadCount() {
            return totalUnreadCount;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonTalks.class.getSimpleName());
            builder.appendField("count", count);
            builder.appendField("totalUnreadCount", totalUnreadCount);
            builder.appendField("totalHighlightUnreadCount", totalHighlightUnreadCount);
            builder.appendField("totalMentionUnreadCount", totalMentionUnreadCount);
            builder.appendField("totalReplyUnreadCount", totalReplyUnreadCount);
            builder.appendList(talks);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonTalkSettings {

        private List<JsonTalkSettingsData> talkSettings;

        public List<JsonTalkSettingsData> getTalkSettings() {
            return talkSettings;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonTalkSettings.class.getSimpleName());
            builder.appendList(talkSettings);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonTalkSettingsData {

        /**
         * One setting as a key and a string value, the same string form that
         * TalkSettingsPostData.value sends.
         */
        private String key;

        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonTalkSettingsData.class.getSimpleName());
            builder.appendField("key", key);
            builder.appendField("value", value);
            return builder.build();
        }
    }

    /**
     * Body for setPushEnabled, serialized as an object with a single value key.
     */
    public static final class TalkSettingsPostData {

        public String value;
    }

    public static final class TalkIdentity {

        public String jid;
    }

    /**
     * Fetches recent talks.
     *
     * @return The list of talks.
     */
    public JsonTalks getRecentTalks() {
        // Delegates with 0, which fetchRecentTalks treats as no baseTimestamp.
        return fetchRecentTalks(0);
    }

    /**
     * Hides the talk.
     *
     * @param talkJid The talk JID.
     */
    public void hideTalk(String talkJid) {
        // Unlike most talk calls, hide and show make no null check on talkJid and go through send
        // on the private V1 API. A null jid is concatenated as the text null.
        UriComponentsBuilder uriBuilder = buildPrivateApiUri(APIVersion.V1, "talks/" + talkJid + "/hide");
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);
        send(uriBuilder.build().encode().toUri(), entity, null);
    }

    /**
     * Searches talks.
     *
     * @param keyword The search keyword.
     * @return The search results.
     */
    public SearchTalkResults searchTalks(String keyword) {
        // keyword travels as a query parameter, and encode() escapes spaces and other characters
        // not allowed in a query value before the request is sent.
        ArgumentValidator.checkNotNull("keyword", keyword);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder uriBuilder = buildPrivateApiUri(APIVersion.V1, "talks/search");
        uriBuilder.queryParam("keyword", keyword);

        return retrieve(uriBuilder.build().encode().toUri(), entity, SearchTalkResults.class);
    }

    /**
     * Shows the talk.
     *
     * @param talkJid The talk JID.
     */
    public void showTalk(String talkJid) {
        // Mirrors hideTalk on the show sub-path, with the same headers and no body.
        UriComponentsBuilder uriBuilder = buildPrivateApiUri(APIVersion.V1, "talks/" + talkJid + "/show");
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);
        send(uriBuilder.build().encode().toUri(), entity, null);
    }

    /**
     * Updates pinning status for a talk.
     *
     * @param jid       The talk JID address.
     * @param isPolling The new pinning status.
     */
    public void setPinning(String jid, Boolean isPolling) {
        // isPolling is the pinning flag and must be non-null. Its toString() supplies the value
        // query parameter, giving value=true or value=false, and a null would throw
        // NullPointerException.
        ArgumentValidator.checkNotNull("talkJid", jid);

        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.LYNX, "talks/" + jid + "/isPinning");
        HttpHeaders headers = createTokenHeaders();

        uriBuilder.queryParam("value", isPolling.toString());
        // The entity carries only headers, because the new state travels in the URI rather than in
        // a body.
        HttpEntity<?> entity = new HttpEntity(headers);

        send(uriBuilder.build().encode().toUri(), entity, null);
    }

    /**
     * Updates push notification status for a talk.
     *
     * @param talkJid  The talk JID.
     * @param settings The talk settings.
     */
    public void setPushEnabled(String talkJid, String settings) {
        // settings is not checked and goes into the body's value field.
        ArgumentValidator.checkNotNull("talkJid", talkJid);

        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.BENGAL, "talk-settings/" + talkJid + "/pushEnabled");
        HttpHeaders headers = createTokenHeaders();

        TalkSettingsPostData data = new TalkSettingsPostData();
        data.value = settings;
        HttpEntity<TalkSettingsPostData> entity = new HttpEntity<>(data, headers);

        submit(uriBuilder.build().encode().toUri(), entity, null);
    }

    /**
     * Fetches rooms from base jid.
     *
     * @param jid The talk JID.
     * @return The list of rooms.
     */
    public JsonRooms resolvePrivateUri(String jid) {
        // This shares its name with the lookup in SafetyConfirmationRestService, but it queries
        // OCELOT rooms with the jid as the keyword parameter. The jid therefore acts as a search
        // term, not a path segment.
        ArgumentValidator.checkNotNull("baseTalkJid", jid);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(headers);
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.OCELOT, "rooms");
        uriBuilder.queryParam("keyword", jid);

        return retrieve(uriBuilder.build().encode().toUri(), entity, JsonRooms.class);
    }
}
