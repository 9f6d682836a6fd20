/*
 * Holds a single URL string, set and read through plain accessors.
 */
package com.pelsatix.messenger.smack.model;

public final class Distribution {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
