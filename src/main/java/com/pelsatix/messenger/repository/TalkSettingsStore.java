/*
 * Stores per-talk key/value settings, one row per talk jid and key. saveTalkSettings and saveTalk
 * both hand a list of settings to saveSettingsData, which updates the row found by findSetting or
 * creates one. setPushEnabled and isPushEnabled do the same for the fixed pushEnabled key, and a
 * missing row reads as enabled.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.TalkSettings;
import com.pelsatix.messenger.dao.TalkSettingsDao;
import com.pelsatix.messenger.rest.service.TalkRestService;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class TalkSettingsStore extends BaseService {

    /**
     * Key of the push flag; findPushEnabled and setPushEnabled both use it.
     */
    private static final String PUSH_ENABLED_KEY = "pushEnabled";

    private QueryBuilder<TalkSettings> settingsQuery() {
        return settingsDao().queryBuilder();
    }

    private TalkSettingsDao settingsDao() {
        return getSession().getTalkSettingsDao();
    }

    public void saveTalkSettings(String talkJid, TalkRestService.JsonTalkSettings jsonTalkSettings) {
        ArgumentValidator.checkNotNull(jsonTalkSettings, "jsonTalkSettings");

        // talkJid is not checked here; findSetting's null check is reached only when the list has
        // entries.
        saveSettingsData(talkJid, jsonTalkSettings.getTalkSettings());
    }

    public TalkSettings findPushEnabled(String talkJid) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        QueryBuilder<TalkSettings> builder = settingsQuery();
        builder.where(TalkSettingsDao.Properties.jid.eq(talkJid));
        // Two where calls are joined with AND, so a row must match both the jid and the key;
        // unique throws if several rows do.
        builder.where(TalkSettingsDao.Properties.key.eq(PUSH_ENABLED_KEY));
        return builder.unique();
    }

    public void saveTalk(TalkRestService.JsonTalk jsonTalk) {
        ArgumentValidator.checkNotNull(jsonTalk, "jsonTalk");

        saveSettingsData(jsonTalk.getJid(), jsonTalk.getTalkSettings());
    }

    private TalkSettings findSetting(String talkJid, String key) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        QueryBuilder<TalkSettings> builder = settingsQuery();
        builder.where(TalkSettingsDao.Properties.jid.eq(talkJid));
        builder.where(TalkSettingsDao.Properties.key.eq(key));
        return builder.unique();
    }

    /**
     * Save talk setting - push enabled
     */
    public void setPushEnabled(String talkJid, String value) {
        // findSetting rejects a null jid before anything is written.
        TalkSettings ts = findSetting(talkJid, PUSH_ENABLED_KEY);
        if (ts == null) {
            ts = new TalkSettings();
            ts.setJid(talkJid);
        }
        // The key is also set on found rows, where it already equals PUSH_ENABLED_KEY.
        ts.setKey(PUSH_ENABLED_KEY);
        ts.setValue(value);
        settingsDao().insertOrReplace(ts);
    }

    public boolean isPushEnabled(String talkJid) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        TalkSettings ts = findPushEnabled(talkJid);
        // A missing row defaults to true; a stored value goes through Boolean.parseBoolean, so
        // only "true" in any letter case reads as enabled, and "yes" gives false.
        return ts != null ? Boolean.parseBoolean(ts.getValue()) : true;
    }

    private void saveSettingsData(String talkJid, List<TalkRestService.JsonTalkSettingsData> settings) {
        // A null or empty list stores nothing.
        if (CollectionChecks.isEmpty(settings)) return;

        for (TalkRestService.JsonTalkSettingsData data : settings) {
            String key = data.getKey();
            String value = data.getValue();
            // Looking up the existing row for each key lets insertOrReplace update it rather than
            // add a second row for the same jid and key.
            TalkSettings ts = findSetting(talkJid, key);
            if (ts == null) {
                ts = new TalkSettings();
                ts.setJid(talkJid);
                ts.setKey(key);
            }
            ts.setValue(value);
            settingsDao().insertOrReplace(ts);
        }
    }

}
