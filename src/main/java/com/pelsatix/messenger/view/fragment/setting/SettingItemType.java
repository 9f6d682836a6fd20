/*
 * Lists the setting entries, and each one pairs a main-text string resource with a sub-text
 * resource. VERSION alone carries a sub-text resource; every other constant passes 0, which
 * Android never assigns as a resource id, so 0 marks an entry with no sub-text.
 */
package com.pelsatix.messenger.view.fragment.setting;

import com.pelsatix.messenger.R;

public enum SettingItemType {
    VERSION(R.string.description_version, R.string.version_and_distribution_format),
    COPYRIGHT(R.string.description_copyright, 0),
    SMARTDEVICEINFO(R.string.description_device_information, 0),
    PASSWORD(R.string.description_change_password, 0),
    PIN(R.string.title_setting_privacy, 0),
    KEYWORD(R.string.title_keyword, 0),
    NOTIFICATION(R.string.title_notification, 0),
    WEBVIEW(R.string.title_webview_page_setting, 0),
    CACHE(R.string.title_cache, 0),
    SAFETY_CONFIRMATION(R.string.title_safety_confirmation_list, 0),
    INLINE_MEDIA(R.string.title_inline_media, 0),
    PROFILE(R.string.title_profile_edit, 0),
    QUESTIONNAIRE(R.string.title_questionnaire_list, 0),
    TRANSLATION(R.string.title_translation, 0),
    SEARCH(R.string.title_user_search_setting, 0);

    private int mainTextResource;
    /**
     * Holds 0 for every constant except VERSION, meaning there is no sub-text resource.
     */
    private int subTextResource;

    SettingItemType(int mainTextResource, int subTextResource) {
        this.mainTextResource = mainTextResource;
        this.subTextResource = subTextResource;
    }

    public int getMainTextResource() {
        return mainTextResource;
    }

    public int getSubTextResource() {
        return subTextResource;
    }
}
