/*
 * Room rules from the policy response: whether rooms are enabled, whether users may create them,
 * and integer codes for edit and delete control. Unknown keys are skipped, and the values are
 * read-only after parsing.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class RoomPolicy {

    @JsonProperty("isEnabled")
    private boolean enabled;
    @JsonProperty("isCreateEnabled")
    private boolean createEnabled;
    /**
     * Both control values are numeric codes whose meanings are not mapped here, and each reads 0
     * when its key is absent.
     */
    private int editControl;
    private int deleteControl;

    public int getDeleteControl() {
        return deleteControl;
    }

    public int getEditControl() {
        return editControl;
    }

    public boolean isCreateEnabled() {
        return createEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(RoomPolicy.class.getSimpleName());
        builder.appendField("isEnabled", enabled);
        builder.appendField("isCreateEnabled", createEnabled);
        builder.appendField("editControl", editControl);
        builder.appendField("deleteControl", deleteControl);
        return builder.build();
    }
}
