/*
 * One questionnaire entry: its ID, title, closing date, sender and a numeric status. Each field is
 * bound to the JSON key of the same name, and unknown keys are ignored.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Questionnaire {

    @JsonProperty("questionnaireId")
    private String questionnaireId;
    @JsonProperty("title")
    private String title;
    /**
     * Parsed into java.util.Date, so the accepted format follows the ObjectMapper's date settings.
     */
    @JsonProperty("closingDate")
    private Date closingDate;
    @JsonProperty("sender")
    private QuestionnaireSender sender;
    @JsonProperty("status")
    private int status;

    public Date getClosingDate() {
        return closingDate;
    }

    public String getQuestionnaireId() {
        return questionnaireId;
    }

    public QuestionnaireSender getSender() {
        return sender;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }
}
