/*
 * Holds one row of the safety confirmation list: whom it concerns, when it was released, and
 * whether it is answered and required. The list fragment counts a row as blocking only when it is
 * required and not answered, and it formats the release date with its own formatter.
 */
package com.pelsatix.messenger.view.safety;

import java.util.Date;

public class SafetyConfirmation {

    private String displayName;

    private String userId;

    private Date releasedDate;

    /**
     * Chooses the row's badge, blue with the answered text when true and red with the not-answered
     * text when false.
     */
    private boolean answered;

    private boolean required;

    public SafetyConfirmation(String displayName, String userId, Date releasedDate, boolean answered, boolean required) {
        this.displayName = displayName;
        this.userId = userId;
        this.releasedDate = releasedDate;
        this.answered = answered;
        this.required = required;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isRequired() {
        return required;
    }

    public Date getReleasedDate() {
        return releasedDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setReleasedDate(Date releasedDate) {
        this.releasedDate = releasedDate;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
