/*
 * Enum of four extra keys, each mapped to a fixed string returned by getValue(), for example
 * EXTRA_NOTIFICATION to Notification.
 */
package com.pelsatix.messenger;

public enum LmIntent {

    EXTRA_APP_VERSION("AppVersion"),
    EXTRA_SMART_DEVICE_AUTHENTICATION("SmartDeviceAuthentication"),
    EXTRA_SMART_DEVICE_MAIL_ADDRESSES("SmartDeviceMailAddresses"),
    EXTRA_NOTIFICATION("Notification");

    private String value;

    LmIntent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
