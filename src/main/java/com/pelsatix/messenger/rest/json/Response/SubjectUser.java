/*
 * Describes one user attached to a subject, with jid, name, kana, title, organization id and a bot
 * flag; it is the element type of the list in SubjectUsers and has getters only, so values come
 * solely from parsing.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SubjectUser {

    private String jid;
    private String kana;
    private String name;
    private String organizationId;
    private String title;
    private boolean isBot;

    public String getJid() {
        return jid;
    }

    public String getKana() {
        return kana;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isBot() {
        return isBot;
    }

    /**
     * Builds the debug text in the order jid, name, kana, title, organizationId, isBot.
     */
    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(SubjectUser.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("name", name);
        builder.appendField("kana", kana);
        builder.appendField("title", title);
        builder.appendField("organizationId", organizationId);
        builder.appendField("isBot", isBot);
        return builder.build();
    }
}
