/*
 * Stores notification settings as string key/value pairs through NotificationSettingDao, using
 * Contact rows whose nickname is the key and whose avatarUrl is the value. replaceAll wipes the
 * table and reloads it from server results. Reads and writes go through getOrCreateEntry, which
 * scans every row for a matching nickname or else returns a new, unsaved Contact that holds the
 * key. Writers set the value on that entity and call insertOrReplace, so a missing key is created
 * on first write.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Contact;
import com.pelsatix.messenger.dao.NotificationSettingDao;
import com.pelsatix.messenger.rest.service.NotificationSettingRestService;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

public class NotificationSettingManager extends BaseService {

    public void replaceAll(NotificationSettingRestService.JsonNotificationSettingsResults notificationSettingsResults) {
        ArgumentValidator.checkNotNull(notificationSettingsResults, "notificationSettings");

        NotificationSettingDao notificationSettingDao = getDao();

        // Every row is deleted first, so local settings that are absent from the server's results
        // do not survive the call.
        notificationSettingDao.deleteAll();

        for (NotificationSettingRestService.JsonNotificationSettingsResult result : notificationSettingsResults.getNotificationSettings()) {
            Contact entity = new Contact();
            entity.setNickname(result.getKey());
            entity.setAvatarUrl(result.getValue());
            notificationSettingDao.insert(entity);
        }
    }


    public String getValue(String key) {
        return getValueOf(key);
    }

    public String getSettingValue(String key) {
        return getValueOf(key);
    }

    /**
     * Reading an unknown key stores nothing, because getOrCreateEntry's new entity is never
     * inserted here.
     */
    protected String getValueOf(String key) {
        String settingValue = getOrCreateEntry(key).getAvatarUrl();
        return settingValue;
    }

    public boolean containsKey(String key) {
        NotificationSettingDao notificationSettingDao = getDao();
        List<Contact> loadList = notificationSettingDao.loadAll();

        for (Contact contact : loadList) {
            // The match is exact and case-sensitive; rows without a nickname are skipped, and a
            // null key never matches.
            if (contact.getNickname() != null && contact.getNickname().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled(String key) {
        Contact entity = getOrCreateEntry(key);

        // Only the exact string "true" counts as enabled; "TRUE", "1" or no value all read as
        // false.
        if (entity.getAvatarUrl() == null) {
            return false;
        }
        return entity.getAvatarUrl().equals("true");
    }

    private NotificationSettingDao getDao() {
        return getSession().getNotificationSettingDao();
    }

    public void setValue(String key, String value) {
        Contact entity = getOrCreateEntry(key);

        entity.setAvatarUrl(value);
        getDao().insertOrReplace(entity);
    }

    public void setEnabled(String key, boolean enabled) {
        Contact entity = getOrCreateEntry(key);

        // Written as the strings "true" and "false" so that isEnabled's exact comparison can read
        // them back.
        if (enabled) {
            entity.setAvatarUrl("true");
        } else {
            entity.setAvatarUrl("false");
        }
        getDao().insertOrReplace(entity);
    }

    public void putValue(String key, String value) {
        Contact entity = getOrCreateEntry(key);
        entity.setAvatarUrl(value);
        getDao().insertOrReplace(entity);
    }

    /**
     * Loads every row on each call and returns the first whose nickname equals key. Otherwise it
     * returns a new entity that stays unsaved until a setter calls insertOrReplace.
     */
    public Contact getOrCreateEntry(String key) {
        NotificationSettingDao notificationSettingDao = getDao();
        List<Contact> loadList = notificationSettingDao.loadAll();
        Contact entity = new Contact();

        for (Contact contact : loadList) {
            if (contact.getNickname() != null && contact.getNickname().equals(key)) {
                entity = contact;
                return entity;
            }
        }
        entity.setNickname(key);
        return entity;
    }
}
