/*
 * Adds, updates and reads per-user notification settings through the OCELOT notification-settings
 * endpoints with token headers. The add call passes a key and value to submit, the update call
 * sends only the value through send with user id and key in the path, and the read call maps the
 * reply to a list of key/value results. Both write calls map 400, 404 and 409 responses to
 * PasswordMismatchException and rethrow any other RestErrorException unchanged.
 */
package com.pelsatix.messenger.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.PasswordMismatchException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;

public class NotificationSettingRestService extends BaseRestService {
    public void addNotificationSetting(String key, String value) {

        HttpHeaders headers = createTokenHeaders();

        NotificationSettingsPostBodyData postData = new NotificationSettingsPostBodyData();
        postData.key = key;
        postData.value = value;

        HttpEntity<NotificationSettingsPostBodyData> request = new HttpEntity<>(postData, headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.OCELOT, "notification-settings");

        try {
            // No reply value is kept; the method returns nothing on success.
            submit(builder.build().encode().toUri(), request, null);
        } catch (RestErrorException e) {
            HttpStatus status = e.getHttpStatus();

            // Three statuses share one outcome, e.g. a 409 and a 404 both surface as
            // PasswordMismatchException, while a 500 falls through to the last branch and keeps
            // its status for the caller.
            if (HttpStatus.BAD_REQUEST == status) {
                throw new PasswordMismatchException();
            } else if (HttpStatus.NOT_FOUND == status) {
                throw new PasswordMismatchException();
            } else if (HttpStatus.CONFLICT == status) {
                throw new PasswordMismatchException();
            } else {
                throw e;
            }
        }
    }

    public void updateNotificationSetting(String key, String value, String userId) {

        HttpHeaders headers = createTokenHeaders();

        NotificationSettingPutBodyData postData = new NotificationSettingPutBodyData();
        // The key is not in the body; it travels in the path built below.
        postData.value = value;

        HttpEntity<NotificationSettingPutBodyData> request = new HttpEntity<>(postData, headers);

        // Path order is user id, then key, e.g. userId u1 and key sound give
        // notification-settings/u1/sound; a null userId or key is concatenated as the text null.
        UriComponentsBuilder builder = buildRestUri(APIVersion.OCELOT, "notification-settings/" + userId + "/" +key);

        try {
            // Uses send, not submit as the add call does, with the same status mapping below.
            send(builder.build().encode().toUri(), request, null);
        } catch (RestErrorException e) {
            HttpStatus status = e.getHttpStatus();

            if (HttpStatus.BAD_REQUEST == status) {
                throw new PasswordMismatchException();
            } else if (HttpStatus.NOT_FOUND == status) {
                throw new PasswordMismatchException();
            } else if (HttpStatus.CONFLICT == status) {
                throw new PasswordMismatchException();
            } else {
                throw e;
            }
        }
    }

    public JsonNotificationSettingsResults resolvePrivateUri(String userId) {
        HttpHeaders headers = createTokenHeaders();

        HttpEntity<Void> request = new HttpEntity<>(headers);

        // Reads all settings of one user, with the user id as the last path segment.
        UriComponentsBuilder builder = buildRestUri(APIVersion.OCELOT, "notification-settings/" + userId);

        return retrieve(builder.build().encode().toUri(), request, JsonNotificationSettingsResults.class);
    }

    //
    // Json
    //
    public static final class NotificationSettingsPostBodyData{

        public String key;

        public String value;

    }

    public static final class NotificationSettingPutBodyData{

        public String value;

    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonNotificationSettingsResults{
        /**
         * Null, not empty, when the JSON has no notificationSettings key.
         */
        private List<JsonNotificationSettingsResult> notificationSettings;

        public List<JsonNotificationSettingsResult> getNotificationSettings() {
            return  notificationSettings;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonNotificationSettingsResults.class.getSimpleName());
            builder.appendList(notificationSettings);
            return builder.build();
        }
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonNotificationSettingsResult{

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
            DebugStringBuilder builder = DebugStringBuilder.create(JsonNotificationSettingsResult.class.getSimpleName());
            builder.appendField("key", key);
            builder.appendField("value", value);
            return builder.build();
        }
    }

}
