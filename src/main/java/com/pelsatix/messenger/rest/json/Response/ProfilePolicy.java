/*
 * Profile rules from the policy response: whether the profile is editable and whether an image or
 * a text icon may be used. Unknown JSON keys are skipped.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ProfilePolicy {

    /**
     * A missing key leaves each flag false, so every permission defaults to off.
     */
    @JsonProperty("isEditable")
    private boolean editable;
    @JsonProperty("allowImage")
    private boolean allowImage;
    @JsonProperty("allowTextIcon")
    private boolean allowTextIcon;

    public boolean isAllowImage() {
        return allowImage;
    }

    public boolean isAllowTextIcon() {
        return allowTextIcon;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(ProfilePolicy.class.getSimpleName());
        builder.appendField("isEditable", editable);
        builder.appendField("allowImage", allowImage);
        builder.appendField("allowTextIcon", allowTextIcon);
        return builder.build();
    }
}
