/*
 * Holds one action of a message as read from JSON; it is used on its own and inside CarouselPanel.
 * All eleven fields are strings, so the class checks no types or ranges, and any key the server
 * leaves out stays null. toString labels the fields with their JSON names in declaration order.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * One action of a message, such as a button or an input. Every value is kept as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageAction {

    /**
     * type and mode are free text; nothing here limits them to a fixed set of values.
     */
    private String type;
    private String mode;
    private String label;
    private String value;
    private String style;
    private String hint;
    /**
     * These share their names with Postback's token and data, which that class describes as
     * belonging to the pressed action.
     */
    private String token;
    private String data;
    /**
     * min, max and init stay text even when they hold numbers or dates. With max "10" and a value
     * "9", a string comparison puts "10" first, so a caller must parse them before comparing.
     */
    private String min;
    private String max;
    private String init;

    public String getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getStyle() {
        return style;
    }

    public String getHint() {
        return hint;
    }

    public String getToken() {
        return token;
    }

    public String getData() {
        return data;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }

    public String getInit() {
        return init;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setInit(String init) {
        this.init = init;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(MessageAction.class.getSimpleName());
        builder.appendField("type", type);
        builder.appendField("mode", mode);
        builder.appendField("label", label);
        builder.appendField("value", value);
        builder.appendField("style", style);
        builder.appendField("hint", hint);
        builder.appendField("token", token);
        builder.appendField("data", data);
        builder.appendField("min", min);
        builder.appendField("max", max);
        builder.appendField("init", init);
        return builder.build();
    }
}
