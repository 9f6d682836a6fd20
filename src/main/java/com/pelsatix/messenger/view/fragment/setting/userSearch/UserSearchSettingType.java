/*
 * Maps each user search setting to the string key under which its value is saved and read.
 */
package com.pelsatix.messenger.view.fragment.setting.userSearch;

public enum UserSearchSettingType {

    PRIVATE_ORGANIZATION_DISPLAY_ENABLED("privateOrganizationDisplayEnabled");

    private String key;

    UserSearchSettingType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
