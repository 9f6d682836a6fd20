/*
 * Holds one profile entry read from JSON: a key, two localised names, a value, a sort order, a
 * kind, and visibility and editability flags. When their keys are absent, order falls back to 0
 * and the two flags to false, while the string fields stay null. Unknown keys are dropped.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * One entry of a profile, named in Japanese and English.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileInformation {

    private String key;
    /**
     * The JSON keys "name_jp" and "name_en" follow from the getter names as they stand,
     * underscores included.
     */
    private String name_jp;
    private String name_en;
    private String value;
    /**
     * This is an int sort key; this class never sorts entries by it.
     */
    private int order;
    private String kind;
    /**
     * The annotations rename both flags to their "is" keys; without them, Jackson would use
     * "visible" and "editable".
     */
    @JsonProperty("isVisible")
    private boolean visible;
    @JsonProperty("isEditable")
    private boolean editable;

    public String getKey() {
        return key;
    }

    public String getName_jp() {
        return name_jp;
    }

    public String getName_en() {
        return name_en;
    }

    public String getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

    public String getKind() {
        return kind;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName_jp(String name_jp) {
        this.name_jp = name_jp;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(ProfileInformation.class.getSimpleName());
        builder.appendField("key", key);
        builder.appendField("name_jp", name_jp);
        builder.appendField("name_en", name_en);
        builder.appendField("value", value);
        builder.appendField("order", order);
        builder.appendField("kind", kind);
        builder.appendField("isVisible", visible);
        builder.appendField("isEditable", editable);
        return builder.build();
    }
}
