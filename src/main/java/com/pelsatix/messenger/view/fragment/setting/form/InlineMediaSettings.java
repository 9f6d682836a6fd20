/*
 * Plain holder for inline media flags, the exception word set and a compiled pattern. Nothing sets
 * them on construction, so the flags start false, and exceptionWords and pattern are null until
 * set. Getters return the stored references, so changing the returned set changes this object's
 * set.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import java.util.LinkedHashSet;
import java.util.regex.Pattern;

public class InlineMediaSettings {
    private boolean enabled;

    private boolean imagePreviewEnabled;

    private boolean linkPreviewEnabled;

    private LinkedHashSet<String> exceptionWords;

    private Pattern pattern;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setImagePreviewEnabled(boolean imagePreviewEnabled) {
        this.imagePreviewEnabled = imagePreviewEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isImagePreviewEnabled() {
        return imagePreviewEnabled;
    }

    public boolean isLinkPreviewEnabled() {
        return linkPreviewEnabled;
    }

    public LinkedHashSet<String> getExceptionWords() {
        return exceptionWords;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setLinkPreviewEnabled(boolean linkPreviewEnabled) {
        this.linkPreviewEnabled = linkPreviewEnabled;
    }

    public void setExceptionWords(LinkedHashSet<String> exceptionWords) {
        this.exceptionWords = exceptionWords;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }
}
