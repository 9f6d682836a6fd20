/*
 * Mutable key, value and enabled flag with plain accessors; enabled stays false until setEnabled
 * is called, and key and value start as null.
 */
package com.pelsatix.messenger.smack.model;

public final class Preference {

    private String key;

    private String value;

    private boolean enabled;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
