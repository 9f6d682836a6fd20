package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "CAROUSEL_ACTION".
 */
@Entity
public class CarouselAction {

    @Id
    @NotNull
    @Index
    private String panelId;

    @NotNull
    private String messageId;

    @NotNull
    private String type;
    private String mode;

    @NotNull
    private String value;
    private String label;
    private String hint;
    private String token;
    private String data;
    private String min;
    private String max;
    private String init;

    @Generated
    public CarouselAction() {
    }

    public CarouselAction(String panelId) {
        this.panelId = panelId;
    }

    @Generated
    public CarouselAction(String panelId, String messageId, String type, String mode, String value, String label, String hint, String token, String data, String min, String max, String init) {
        this.panelId = panelId;
        this.messageId = messageId;
        this.type = type;
        this.mode = mode;
        this.value = value;
        this.label = label;
        this.hint = hint;
        this.token = token;
        this.data = data;
        this.min = min;
        this.max = max;
        this.init = init;
    }

    @NotNull
    public String getPanelId() {
        return panelId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPanelId(@NotNull String panelId) {
        this.panelId = panelId;
    }

    @NotNull
    public String getMessageId() {
        return messageId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setMessageId(@NotNull String messageId) {
        this.messageId = messageId;
    }

    @NotNull
    public String getType() {
        return type;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setType(@NotNull String type) {
        this.type = type;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setValue(@NotNull String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getInit() {
        return init;
    }

    public void setInit(String init) {
        this.init = init;
    }

}
