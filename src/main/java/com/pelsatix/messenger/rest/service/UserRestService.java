/*
 * Reads single users and runs keyword searches, and writes the current user's settings, all with
 * token headers under the /rest/ root. The nested static classes model JSON responses; searchUsers
 * returns JsonSearchUsers. The models have no setters, so their private fields come only from JSON
 * deserialization. @JsonProperty ties the "is..." keys to the boolean fields, unknown keys are
 * ignored, and toString prints fields through DebugStringBuilder.
 */
package com.pelsatix.messenger.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.User;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

import java.net.URI;
import java.util.Collection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRestService extends BaseRestService {

    /**
     * version is passed to queryParam as an int and added only when it is positive. For example, 5
     * gives users/<jid>?version=5, while 0 leaves it out.
     */
    public User getUser(String jid, int version) {
        ArgumentValidator.checkNotNull("jid", jid);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.CHEETAH, "users/" + jid);
        if (version > 0) {
            builder.queryParam("version", version);
        }
        return retrieve(builder.build().encode().toUri(), entity, User.class);
    }

    /**
     * The keyword is always sent as a query parameter and percent-encoded by encode(). For
     * example, "a b" goes out as keyword=a%20b.
     */
    public JsonSearchUsers searchUsers(String keyword) {
        ArgumentValidator.checkNotNull("keyword", keyword);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.LYNX, "users");
        {
            builder.queryParam("keyword", keyword);
        }
        return retrieve(builder.build().encode().toUri(), entity, JsonSearchUsers.class);
    }

    /**
     * setting is not null-checked here. It becomes the JSON body of a send, which is the client's
     * put, to me/settings under LYNX, and the reply is not read.
     */
    public void updateSettings(User.Setting setting) {
        HttpHeaders headers = createTokenHeaders();

        HttpEntity<User.Setting> entity = new HttpEntity<>(setting, headers);
        URI uri = buildRestUri(APIVersion.LYNX, "me/settings").build().encode().toUri();
        send(uri, entity, null);
    }

    /**
     * Holds three flags and a day count read from JSON. Each "is..." key lands on the boolean
     * field named without that prefix, and a missing key leaves the field false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonPasswordInfo {

        @JsonProperty(value = "isExpired")
        private boolean expired;

        @JsonProperty(value = "isPreNotificationNeeded")
        private boolean preNotificationNeeded;

        @JsonProperty(value = "isChangeForced")
        private boolean changeForced;

        private int remainingDays;

        public JsonPasswordInfo() {
        }

        public int getRemainingDays() {
            return remainingDays;
        }

        public boolean isChangeForced() {
            return changeForced;
        }

        public boolean isExpired() {
            return expired;
        }

        public boolean isPreNotificationNeeded() {
            return preNotificationNeeded;
        }

        /**
         * Fields are printed in a different order from their declaration, with changeForced first.
         * The labels reuse the JSON key names rather than the field names.
         */
        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonPasswordInfo.class.getSimpleName());
            builder.appendField("isChangeForced", changeForced);
            builder.appendField("isExpired", expired);
            builder.appendField("remainingDays", remainingDays);
            builder.appendField("isPreNotificationNeeded", preNotificationNeeded);
            return builder.build();
        }
    }

    /**
     * The keys isMain and isDisplay map onto the fields main and display; id and title match by
     * name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonBelongTo {

        private String id;

        private String title;

        @JsonProperty(value = "isMain")
        private boolean main;

        @JsonProperty(value = "isDisplay")
        private boolean display;

        public JsonBelongTo() {
        }

        /**
         * Returns the first entry in list order whose display flag is set. For example, [A(false),
         * B(true), C(true)] gives B. Null is returned when CollectionChecks.isEmpty reports the
         * list empty or when no entry has the flag set.
         */
        public static JsonBelongTo findDisplayBelongTo(List<JsonBelongTo> list) {
            if (CollectionChecks.isEmpty((Collection<?>) list)) {
                return null;
            }
            for (JsonBelongTo belongTo : list) {
                if (belongTo.isDisplay()) {
                    return belongTo;
                }
            }
            return null;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isDisplay() {
            return display;
        }

        public boolean isMain() {
            return main;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonBelongTo.class.getSimpleName());
            builder.appendField("id", id);
            builder.appendField("title", title);
            builder.appendField("isMain", main);
            builder.appendField("isDisplay", display);
            return builder.build();
        }
    }

    /**
     * A smaller shape with only id and name, used as the belongTo of JsonSearchUser.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonSearchBelongTo {

        private String id;
        private String name;

        public JsonSearchBelongTo() {
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonSearchBelongTo.class.getSimpleName());
            builder.appendField("id", id);
            builder.appendField("name", name);
            return builder.build();
        }
    }

    /**
     * count is a long and limit an int, both copied from the JSON. Nothing here ties either value
     * to the size of users, and users stays null when its key is missing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonSearchUsers {

        private long count;
        private int limit;

        private List<JsonSearchUser> users;

        public JsonSearchUsers() {
        }

        public long getCount() {
            return count;
        }

        public int getLimit() {
            return limit;
        }

        public List<JsonSearchUser> getUsers() {
            return users;
        }

        /**
         * users is appended through appendObject without a field label, unlike count and limit.
         */
        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonSearchUsers.class.getSimpleName());
            builder.appendField("count", count);
            builder.appendField("limit", limit);
            builder.appendObject(users);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonSearchUser {

        private String jid;
        private String name;
        private JsonSearchBelongTo belongTo;

        @JsonProperty("isBot")
        private boolean isBot;

        public JsonSearchUser() {
        }

        public JsonSearchBelongTo getBelongTo() {
            return belongTo;
        }

        public String getJid() {
            return jid;
        }

        public String getName() {
            return name;
        }

        public boolean isBot() {
            return isBot;
        }

        /**
         * belongTo is appended through appendObject without a label, between name and isBot.
         */
        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonSearchUser.class.getSimpleName());
            builder.appendField("jid", jid);
            builder.appendField("name", name);
            builder.appendObject(belongTo);
            builder.appendField("isBot", isBot);
            return builder.build();
        }
    }
}
