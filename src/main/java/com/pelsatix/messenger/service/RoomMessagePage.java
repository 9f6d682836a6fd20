package com.pelsatix.messenger.service;

/**
 * One page of talk or room messages fetched from the server. The cursor is the stanza id of the
 * earliest non-deleted message of the page, the base for the next older page (null when there is
 * none); the highlighted message id is the first unread stanza, set on the newest page only.
 */
public final class RoomMessagePage {

    private final int totalCount;
    private final int fetchedCount;
    private final int loadedCount;
    private final String cursor;
    private final String highlightedMessageId;

    public RoomMessagePage(int totalCount, int fetchedCount, int loadedCount, String cursor, String highlightedMessageId) {
        this.totalCount = totalCount;
        this.fetchedCount = fetchedCount;
        this.loadedCount = loadedCount;
        this.cursor = cursor;
        this.highlightedMessageId = highlightedMessageId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFetchedCount() {
        return fetchedCount;
    }

    /**
     * The count of messages that are not deleted.
     */
    public int getLoadedCount() {
        return loadedCount;
    }

    public String getCursor() {
        return cursor;
    }

    public String getHighlightedMessageId() {
        return highlightedMessageId;
    }
}
