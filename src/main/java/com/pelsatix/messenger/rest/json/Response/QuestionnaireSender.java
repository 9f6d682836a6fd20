/*
 * The sender of a questionnaire, given as a JID and a display name. Both are read-only after
 * Jackson fills them.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionnaireSender {

    @JsonProperty("senderJid")
    private String senderJid;
    @JsonProperty("senderName")
    private String senderName;

    public String getSenderJid() {
        return senderJid;
    }

    public String getSenderName() {
        return senderName;
    }
}
