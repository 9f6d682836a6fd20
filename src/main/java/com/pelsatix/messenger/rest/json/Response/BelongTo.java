/*
 * Holds an organisation id, a title and a display flag read from the server's JSON, with unknown
 * keys dropped.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * An organisation a user belongs to, with the title held there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BelongTo {

    private String orgId;
    private String title;
    /**
     * The annotation maps the JSON key "isDisplay" to this field; otherwise Jackson would use
     * "display" from the isDisplay and setDisplay pair. As a primitive boolean, it reads as false
     * when the key is missing.
     */
    @JsonProperty("isDisplay")
    private boolean display;

    public String getOrgId() {
        return orgId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(BelongTo.class.getSimpleName());
        builder.appendField("orgId", orgId);
        builder.appendField("title", title);
        builder.appendField("isDisplay", display);
        return builder.build();
    }
}
