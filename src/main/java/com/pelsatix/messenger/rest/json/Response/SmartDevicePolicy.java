/*
 * Carries three boolean flags from a smart-device policy response; they are read-only after
 * parsing, a missing key leaves its flag false because the fields are primitives, and unknown keys
 * are ignored.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SmartDevicePolicy {

    /**
     * The explicit name keeps the "is" prefix in the JSON key, whereas a boolean getter named isX
     * on its own gives Jackson the property name x; the same holds for the next field.
     */
    @JsonProperty("isPushNotificationMessagePreviewEditable")
    private boolean isPushNotificationMessagePreviewEditable;

    @JsonProperty("isPushNotificationMessagePreviewEnabled")
    private boolean isPushNotificationMessagePreviewEnabled;

    @JsonProperty("smartDeviceEnabled")
    private boolean smartDeviceEnabled;

    public boolean isPushNotificationMessagePreviewEditable() {
        return isPushNotificationMessagePreviewEditable;
    }

    public boolean isPushNotificationMessagePreviewEnabled() {
        return isPushNotificationMessagePreviewEnabled;
    }

    public boolean isSmartDeviceEnabled() {
        return smartDeviceEnabled;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SmartDevicePolicy.class.getSimpleName());
        builder.appendField("smartDeviceEnabled", smartDeviceEnabled);
        builder.appendField("isPushNotificationMessagePreviewEditable", isPushNotificationMessagePreviewEditable);
        builder.appendField("isPushNotificationMessagePreviewEnabled", isPushNotificationMessagePreviewEnabled);
        return builder.build();
    }
}
