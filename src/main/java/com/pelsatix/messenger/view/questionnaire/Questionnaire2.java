/*
 * A plain mutable holder for one questionnaire's title, sender, id, deadline and int answered
 * state. The constructor sets all five fields, and each field has its own getter and setter.
 */
package com.pelsatix.messenger.view.questionnaire;

import java.util.Date;

public class Questionnaire2 {
    private String title;                   // title of questionnaire
    private String sender;                  // sender of questionnaire
    private String questionnaireId;         // id of questionnaire
    /**
     * The Date is stored and returned as the same object, so a caller who changes it through
     * getDeadline() or after passing it in also changes this questionnaire's deadline.
     */
    private Date   deadline;                // deadline of questionnaire
    private int    answered;                // answered state of questionnaire

    public Questionnaire2(String title, String sender, String questionnaireId, Date deadline, int answered) {
        this.title = title;
        this.sender = sender;
        this.questionnaireId = questionnaireId;
        this.deadline = deadline;
        this.answered = answered;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getAnswered() {
        return answered;
    }

    public String getSender() {
        return sender;
    }

    public Date getDeadline() { return deadline; }

    public void setQuestionnaireId(String questionnaireId) { this.questionnaireId = questionnaireId; }

    public String getQuestionnaireId() { return questionnaireId; }

    public void setDeadline(Date deadline) { this.deadline = deadline; }

    public void setAnswered(int answered) { this.answered = answered; }
}
