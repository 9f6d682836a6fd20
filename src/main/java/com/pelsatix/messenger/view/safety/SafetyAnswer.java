/*
 * Holds one safety confirmation as it is loaded for answering: its subject, the question groups, a
 * free-text comment, a location-sharing flag and a reported location.
 * SafetyAnswerFragment.loadAnswer reads the questions, the comment and the location from it. Every
 * field can be replaced through its setter, and none is checked for null.
 */
package com.pelsatix.messenger.view.safety;

import java.util.List;

public class SafetyAnswer {

    private String subject;

    private List<SafetyGroup> questions;

    private String comment;

    private boolean locationEnabled;

    /**
     * Null when no location was reported; the fragment treats any non-null value as an already
     * answered location and restores its coordinates.
     */
    private LocationItem location;

    public SafetyAnswer(String subject, List<SafetyGroup> questions, String comment, boolean locationEnabled, LocationItem location) {
        this.subject = subject;
        this.questions = questions;
        this.comment = comment;
        this.locationEnabled = locationEnabled;
        this.location = location;
    }

    public void setQuestions(List<SafetyGroup> questions) {
        this.questions = questions;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<SafetyGroup> getQuestions() {
        return questions;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public String getComment() {
        return comment;
    }

    public LocationItem getLocation() {
        return location;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setLocation(LocationItem location) {
        this.location = location;
    }
}
