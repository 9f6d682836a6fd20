/*
 * Reads and writes per-user settings kept as string key/value pairs in the local setting store.
 * Boolean settings are parsed from their stored strings, so a missing value reads as false. There
 * are two write paths: saveSetting sends a change to the server through UserService, while
 * saveSettingValue only writes the local store. updateSettings saves a server-supplied list
 * locally through a posted Runnable.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.repository.OrganizationService;
import com.pelsatix.messenger.repository.UserSettingStore;
import com.pelsatix.messenger.rest.json.Response.User;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.view.fragment.setting.keyword.KeywordSettingType;
import com.pelsatix.messenger.view.fragment.setting.translation.TranslationSettingType;
import com.pelsatix.messenger.view.fragment.setting.userSearch.UserSearchSettingType;

import java.util.List;

public class SettingService extends ServiceBase {

    private OrganizationService getAccountSettings() {
        return getManager(OrganizationService.class);
    }

    private UserService getUserService() {
        return getService(UserService.class);
    }

    private UserSettingStore getSettingStore() {
        return getManager(UserSettingStore.class);
    }

    public void saveSetting(String key, String value) {
        getUserService().updateSetting(key, value);
    }

    /**
     * @return ChatHighlightEnabled
     */
    public boolean isChatHighlightEnabled() {
        // Boolean.parseBoolean yields true only for "true" in any letter case; null, empty or any
        // other text gives false, and the other boolean getters here behave the same way.
        return Boolean.parseBoolean(getSetting(KeywordSettingType.CHAT_HIGHLIGHT_ENABLED.getKey()));
    }

    public boolean isPrivateOrganizationDisplayEnabled() {
        return Boolean.parseBoolean(getSetting(UserSearchSettingType.PRIVATE_ORGANIZATION_DISPLAY_ENABLED.getKey()));
    }

    /**
     * @return RoomHighlightEnabled
     */
    public boolean isRoomHighlightEnabled() {
        return Boolean.parseBoolean(getSetting(KeywordSettingType.ROOM_HIGHLIGHT_ENABLED.getKey()));
    }

    /**
     * @return TranslationEnabled
     */
    public boolean isTranslationEnabled() {
        return  Boolean.parseBoolean(getSetting(TranslationSettingType.TRANSLATION_ENABLED.getKey()));
    }

    public void refreshAccountSettings() {
        // Only resets the organization version; no settings are fetched here.
        getAccountSettings().resetVersion();
    }

    public void updateSettings(final List<User.Setting> settings) {
        ArgumentValidator.checkNotNull(settings, "settings");
        // The list is checked for null before the save is posted, so a null fails in the caller's
        // thread rather than inside the Runnable.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getSettingStore().saveSettings(settings);
            }
        });
    }

    /**
     * @return TranslationLanguage
     */
    public String getTranslationLanguage() {
        return getSetting(TranslationSettingType.TRANSLATION_LANGUAGE.getKey());
    }

    public void saveSettingValue(String key, String value) {
        getSettingStore().setValue(key, value);
    }

    public String getSetting(String key) {
        return getSettingStore().getValue(key);
    }
}
