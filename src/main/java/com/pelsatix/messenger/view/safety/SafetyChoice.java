/*
 * One selectable answer of a question, with an id and a display text; the fragment parses the id
 * as an int for the radio button id and the stored answer.
 */
package com.pelsatix.messenger.view.safety;

public class SafetyChoice {

    private String id;

    private String text;

    public SafetyChoice(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setId(String id) {
        this.id = id;
    }
}
