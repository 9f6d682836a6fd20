/*
 * Holds a start and end pair with a timestamp; start and end are final, and getTimestamp returns
 * the same Date object given to the constructor.
 */
package com.pelsatix.messenger.service;

import java.util.Date;

public final class MessageCheckpoint {

    private final int start;
    private final int end;
    private Date timestamp;

    public MessageCheckpoint(int start, int end, Date timestamp) {
        this.start = start;
        this.end = end;
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }
}
