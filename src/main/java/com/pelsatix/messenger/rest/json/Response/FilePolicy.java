/*
 * A JSON model of file-sharing policy with availability, movie and thumbnail flags and a size
 * limit; JSON keys prefixed with "is" are mapped onto unprefixed fields.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class FilePolicy {

    @JsonProperty("isAvailable")
    private boolean available;

    /**
     * This is boxed and starts as null, so a missing value stays distinguishable from false;
     * callers of isMovieEnabled must handle null.
     */
    @JsonProperty("movieEnabled")
    private Boolean movieEnabled = null;

    @JsonProperty("isThumbnailEnabled")
    private boolean thumbnailEnabled;

    /**
     * Because this is a primitive int, a limit missing from the JSON reads as 0; nothing here
     * checks its range.
     */
    private int limitSize;

    public int getLimitSize() {
        return limitSize;
    }

    public boolean isAvailable() {
        return available;
    }

    public Boolean isMovieEnabled() {
        return movieEnabled;
    }

    public boolean isThumbnailEnabled() {
        return thumbnailEnabled;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(FilePolicy.class.getSimpleName());
        // The log label is isAvailable, which matches the JSON key rather than the field name.
        builder.appendField("isAvailable", available);
        builder.appendField("movieEnabled", movieEnabled);
        builder.appendField("limitSize", limitSize);
        builder.appendField("thumbnailEnabled", thumbnailEnabled);
        return builder.build();
    }
}
