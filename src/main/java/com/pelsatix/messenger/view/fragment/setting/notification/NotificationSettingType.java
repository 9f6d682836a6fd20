/*
 * Maps each notification setting to the string key passed to the setting services; getKey returns
 * that key.
 */
package com.pelsatix.messenger.view.fragment.setting.notification;

public enum NotificationSettingType {
    PUSH_NOTIFICATION_MESSAGE_PREVIEW_ENABLED("pushNotificationMessagePreviewEnabled"),
    NOTIFICATION_SOUND_KEY("notificationSoundKey"),
    PUSH_NOTIFICATION_MENTION_ENABLED("pushNotificationMentionEnabled");

    private String key;

    NotificationSettingType(String key) {
        this.key = key;
    }
    public String getKey() {
        return key;
    }
}
