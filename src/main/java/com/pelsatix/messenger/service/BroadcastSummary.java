package com.pelsatix.messenger.service;

/**
 * One page of a subject's broadcasts fetched from the server: the server's total, the count in
 * this page and the stanza id of the oldest broadcast in it (null when there is none).
 */
public final class BroadcastSummary {

    private final int totalCount;
    private final int fetchedCount;
    private final String cursor;

    public BroadcastSummary(int totalCount, int fetchedCount, String cursor) {
        this.totalCount = totalCount;
        this.fetchedCount = fetchedCount;
        this.cursor = cursor;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFetchedCount() {
        return fetchedCount;
    }

    public String getCursor() {
        return cursor;
    }
}
