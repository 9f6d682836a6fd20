/*
 * Names the two translation settings and the string key under which each is saved and read.
 */
package com.pelsatix.messenger.view.fragment.setting.translation;

public enum TranslationSettingType {
    TRANSLATION_ENABLED("translationEnabled"), TRANSLATION_LANGUAGE("translationLanguage");

    private String key;

    TranslationSettingType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
