/*
 * Holds one carousel panel read from JSON: an id, a type string, a title, body text, an image url,
 * and the nested MessageAction the panel carries. Each value stays null when its key is absent,
 * and unknown keys are dropped. toString passes the action as an object, beside the plain fields.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * One panel of a carousel message, with the action it carries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarouselPanel {

    private String panelId;
    /**
     * The type is free text; this class checks it against no set of allowed values.
     */
    private String type;
    private String title;
    private String body;
    private String imageUrl;
    /**
     * This is read as a nested JSON object into MessageAction, which keeps all of its values as
     * text.
     */
    private MessageAction action;

    public String getPanelId() {
        return panelId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public MessageAction getAction() {
        return action;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setAction(MessageAction action) {
        this.action = action;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(CarouselPanel.class.getSimpleName());
        builder.appendField("panelId", panelId);
        builder.appendField("type", type);
        builder.appendField("title", title);
        builder.appendField("body", body);
        builder.appendField("imageUrl", imageUrl);
        builder.appendField("action", action);
        return builder.build();
    }
}
