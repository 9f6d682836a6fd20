/*
 * Holds the list of questionnaires found under the questionnaireList key. Each entry is built as a
 * Questionnaire with its nested sender, and toString logs the list.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties
public class Questionnaires {

    @JsonProperty("questionnaireList")
    private List<Questionnaire> questionnaireList;

    public List<Questionnaire> getQuestionnaireList() {
        return questionnaireList;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Questionnaires.class.getSimpleName());
        builder.appendList(questionnaireList);
        return builder.build();
    }
}
