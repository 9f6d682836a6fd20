/*
 * Holds one SettingItemType, fixed at construction and exposed only through its getter.
 */
package com.pelsatix.messenger.view.fragment.setting;

public class SettingItemModel {

    private SettingItemType settingItemType;

    public SettingItemModel(SettingItemType type) {
        this.settingItemType = type;
    }

    public SettingItemType getSettingItemType() {
        return settingItemType;
    }
}
