/*
 * Pulls notification settings for a jid from the REST service and replaces the local
 * NotificationSettingManager contents with them, with the write posted through the service locator
 * rather than run on the caller's thread. Reads and single-value writes go straight to the manager
 * by the key of a NotificationSettingType. updateNotificationSetting chooses between the REST
 * update and add calls by whether the manager already holds that key, so that choice depends on
 * the local key set a sync refreshes.
 */
package com.pelsatix.messenger.service;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelsatix.messenger.dao.Contact;
import com.pelsatix.messenger.repository.NotificationSettingManager;
import com.pelsatix.messenger.rest.service.NotificationSettingRestService;
import com.pelsatix.messenger.rest.service.NotificationSettingRestService.JsonNotificationSettingsResults;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.view.fragment.setting.notification.NotificationSettingType;

public class NotificationSettingService extends ServiceBase {

    @NonNull
    private NotificationSettingRestService getNotificationSettingRestService() {
        return getRestService(NotificationSettingRestService.class);
    }

    @MainThread
    public void syncNotificationSettings(@NonNull String jid) {
        // The fetch runs synchronously on the calling thread; only the replacement that follows is
        // posted.
        JsonNotificationSettingsResults jsonNotificationSettingsResults =
                fetchNotificationSettings(jid);

        saveNotificationSettings(jsonNotificationSettingsResults);
    }

    @NonNull
    public JsonNotificationSettingsResults fetchNotificationSettings(@NonNull String jid) {
        NotificationSettingRestService service = getNotificationSettingRestService();
        JsonNotificationSettingsResults rooms = service.resolvePrivateUri(jid);
        return rooms;
    }

    @NonNull
    private NotificationSettingManager getNotificationSettingManager() {
        return getManager(NotificationSettingManager.class);
    }

    @WorkerThread
    public void saveNotificationSettings(@NonNull final JsonNotificationSettingsResults
                                                 notificationSettings) {
        // Checked before posting, so a null result fails here on the caller's thread rather than
        // later inside the posted Runnable.
        ArgumentValidator.checkNotNull(notificationSettings, "notificationSettings");

        // replaceAll runs whenever the locator runs the posted task, so a read right after this
        // call may still see the old settings.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getNotificationSettingManager().replaceAll(notificationSettings);
            }
        });
    }

    @Nullable
    public String getNotificationSetting(@NonNull NotificationSettingType settingKey, @NonNull String uid) {
        // The lookup uses only the key derived from settingKey.
        String key = settingKey.getKey();
        return getNotificationSettingManager().getSettingValue(key);
    }

    public void setNotificationSetting(@NonNull NotificationSettingType settingKey, @NonNull String
            uid) {
        String key = settingKey.getKey();
        // Stores uid as the value under the type's key.
        getNotificationSettingManager().setValue(key, uid);
    }

    @NonNull
    public Contact getNotificationRecord(@NonNull String uid) {
        return getNotificationSettingManager().getOrCreateEntry(uid);
    }

    public void updateNotificationSetting(@NonNull NotificationSettingType settingKey, String
            extension, String enabled) {
        String key = settingKey.getKey();
        // Presence of the key in the local manager decides the call: present means update with
        // extension and enabled, absent means add with extension only, so enabled is not sent in
        // the add case.
        if (getNotificationSettingManager().containsKey(key)) {
            getNotificationSettingRestService().updateNotificationSetting(key, extension, enabled);
        } else {
            getNotificationSettingRestService().addNotificationSetting(key, extension);
        }
    }
}
