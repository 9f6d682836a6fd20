/*
 * Wraps the safety-confirmation endpoints of the REST API: reading the mode flags, listing
 * confirmations, fetching the questions for one jid, and posting answers. Each call builds token
 * headers and resolves a path under the LYNX API version. It then either retrieves a typed
 * response or submits a body with no response type. The Json* classes are read-only response
 * models: their @JsonProperty names map server keys onto differently named fields, and unknown
 * keys are ignored. AnswerRequest, AnswerDetail and Location form the writable request body that
 * postAnswer sends, keyed by their public field names.
 */
package com.pelsatix.messenger.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.Date;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class SafetyConfirmationRestService extends BaseRestService {

    /**
     * Appends jid to the path without a check, so callers must pass a non-null value. The response
     * carries the confirmationId, the questions with their choices and the answerId recorded for
     * each, plus the comment and location settings.
     */
    public JsonSafetyQuestions resolvePrivateUri(String jid) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(headers);
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.LYNX, "safetyconfirmation/question/" + jid);

        return retrieve(uriBuilder.build().encode().toUri(), entity, JsonSafetyQuestions.class);
    }

    /**
     * Returns three flags. An absent key deserializes to false because the fields are primitive
     * booleans.
     */
    public JsonSafetyConfirmationMode getSafetyConfirmationMode() {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(headers);
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.LYNX, "safetyconfirmation/mode");

        return retrieve(uriBuilder.build().encode().toUri(), entity, JsonSafetyConfirmationMode.class);
    }

    /**
     * Fetches safetyconfirmation/list, wrapped in JsonSafetySubject together with the jid it
     * belongs to.
     */
    public JsonSafetySubject getSafetySubject() {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(headers);
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.LYNX, "safetyconfirmation/list");

        return retrieve(uriBuilder.build().encode().toUri(), entity, JsonSafetySubject.class);
    }

    /**
     * Sends the AnswerRequest as the body and reads no response. Its fields mirror
     * JsonSafetyQuestions, with answers as questionId and answerId pairs and the location as plain
     * strings.
     */
    public void postAnswer(AnswerRequest request) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity entity = new HttpEntity(request, headers);
        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.LYNX, "safetyconfirmation/answer");

        submit(uriBuilder.build().encode().toUri(), entity, null);
    }

    /**
     * Coordinates arrive as strings, not numbers, and are passed through without parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonLocation {

        @JsonProperty("latitude")
        private String latitude;

        @JsonProperty("longitude")
        private String longitude;

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        @Override
        public String toString() {
            // Every Json* class builds its debug text the same way through DebugStringBuilder, and
            // this one includes the raw coordinates.
            DebugStringBuilder builder = DebugStringBuilder.create(JsonLocation.class.getSimpleName());
            builder.appendField("latitude", latitude);
            builder.appendField("longitude", longitude);
            return builder.build();
        }
    }

    /**
     * The JSON key choiceId is bound to the field choiceID. The annotation, not the field name,
     * decides the mapping, so changing the annotation breaks deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonChoiceData {

        @JsonProperty("choice")
        private String choice;

        @JsonProperty("choiceId")
        private String choiceID;

        public String getChoice() {
            return choice;
        }

        public String getChoiceID() {
            return choiceID;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonChoiceData.class.getSimpleName());
            builder.appendField("choiceId", choiceID);
            builder.appendField("choice", choice);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonQuestionData {

        /**
         * The server key answerId lands in the field answer, so getAnswer returns whatever the
         * server sent under answerId.
         */
        @JsonProperty("answerId")
        private String answer;

        @JsonProperty("choices")
        private List<JsonChoiceData> choiceList;

        @JsonProperty("question")
        private String question;

        @JsonProperty("questionId")
        private String questionId;

        public String getAnswer() {
            return answer;
        }

        public List<JsonChoiceData> getChoiceList() {
            return choiceList;
        }

        public String getQuestion() {
            return question;
        }

        public String getQuestionId() {
            return questionId;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonQuestionData.class.getSimpleName());
            builder.appendField("questionId", questionId);
            builder.appendField("question", question);
            builder.appendList(choiceList);
            builder.appendField("answer", answer);
            return builder.build();
        }
    }

    /**
     * Response for one jid's questions. Its confirmationId, jid, comment, locationEnabled and
     * location keys share names with AnswerRequest, so values can be carried over field by field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonSafetyQuestions {

        @JsonProperty("comment")
        private String comment;

        @JsonProperty("confirmationId")
        private String confirmationId;

        @JsonProperty("jid")
        private String jid;

        @JsonProperty("location")
        private JsonLocation location;

        /**
         * locationEnabled is a primitive, so a missing key reads as false, while a missing
         * location stays null.
         */
        @JsonProperty("locationEnabled")
        private boolean locationEnabled;

        @JsonProperty("questions")
        private List<JsonQuestionData> questionList;

        public String getComment() {
            return comment;
        }

        public String getConfirmationId() {
            return confirmationId;
        }

        public String getJid() {
            return jid;
        }

        public JsonLocation getLocation() {
            return location;
        }

        public List<JsonQuestionData> getQuestionList() {
            return questionList;
        }

        public boolean isLocationEnabled() {
            return locationEnabled;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonSafetyQuestions.class.getSimpleName());
            builder.appendField("jid", jid);
            builder.appendField("confirmationId", confirmationId);
            builder.appendList(questionList);
            builder.appendField("comment", comment);
            builder.appendField("locationEnabled", locationEnabled);
            builder.appendField("location", location);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonSafetySubjectData {

        /**
         * Several server keys differ from the field names here: hasAlreadyAnswered maps to
         * answered, broadcastDate to date, isForced to forced, and id to safetyConfirmationId.
         */
        @JsonProperty("hasAlreadyAnswered")
        private boolean answered;

        @JsonProperty("broadcastDate")
        private Date date;

        @JsonProperty("isForced")
        private boolean forced;

        @JsonProperty("id")
        private String safetyConfirmationId;

        @JsonProperty("subject")
        private String subject;

        public Date getDate() {
            return date;
        }

        public String getSafetyConfirmationId() {
            return safetyConfirmationId;
        }

        public String getSubject() {
            return subject;
        }

        public boolean isAnswered() {
            return answered;
        }

        public boolean isForced() {
            return forced;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonSafetySubjectData.class.getSimpleName());
            builder.appendField("subject", subject);
            builder.appendField("safetyConfirmationId", safetyConfirmationId);
            builder.appendField("date", date);
            builder.appendField("answered", answered);
            builder.appendField("forced", forced);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonSafetySubject {

        @JsonProperty("jid")
        private String jid;

        /**
         * The server key confirmations fills subjects. A response without it leaves getSubjects
         * returning null.
         */
        @JsonProperty("confirmations")
        private List<JsonSafetySubjectData> subjects;

        public String getJid() {
            return jid;
        }

        public List<JsonSafetySubjectData> getSubjects() {
            return subjects;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonSafetySubject.class.getSimpleName());
            builder.appendField("jid", jid);
            builder.appendList(subjects);
            return builder.build();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonSafetyConfirmationMode {

        @JsonProperty("hasAlreadyAnswered")
        private boolean alreadyAnswered;

        @JsonProperty("isForcedDisplayDialogNeeded")
        private boolean forcedDisplayDialogNeeded;

        @JsonProperty("isSafetyConfirmationMode")
        private boolean safetyConfirmationMode;

        public boolean isAlreadyAnswered() {
            return alreadyAnswered;
        }

        public boolean isForcedDisplayDialogNeeded() {
            return forcedDisplayDialogNeeded;
        }

        public boolean isSafetyConfirmationMode() {
            return safetyConfirmationMode;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonSafetyConfirmationMode.class.getSimpleName());
            builder.appendField("isSafetyConfirmationMode", safetyConfirmationMode);
            builder.appendField("forcedDisplayDialogNeeded", forcedDisplayDialogNeeded);
            builder.appendField("alreadyAnswered", alreadyAnswered);
            return builder.build();
        }
    }

    //
    // Entities
    //

    public static final class AnswerDetail {

        /**
         * Serialized with the keys answerId and questionId, the same names the server uses in
         * JsonQuestionData.
         */
        public String answerId;

        public String questionId;
    }

    public static final class AnswerRequest {

        public List<AnswerDetail> answers;

        public String comment;

        public String confirmationId;

        public String jid;

        /**
         * Writable counterpart of JsonLocation, which has only private fields and getters and so
         * cannot be filled in for sending.
         */
        public Location location;

        /**
         * Sent as a primitive, so leaving it unset sends false.
         */
        public boolean locationEnabled;
    }

    public static final class Location {

        public String latitude;

        public String longitude;
    }
}
