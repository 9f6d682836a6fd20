package com.pelsatix.messenger.service;

/**
 * One page of subjects fetched from the server: the server's total, the count in this page and
 * the id of the oldest subject in it, the position of the next page (null when there is none).
 */
public final class SubjectPage {

    private final int total;
    private final int loaded;
    private final String nextCursor;

    public SubjectPage(int total, int loaded, String nextCursor) {
        this.total = total;
        this.loaded = loaded;
        this.nextCursor = nextCursor;
    }

    public int getTotal() {
        return total;
    }

    public int getLoaded() {
        return loaded;
    }

    public String getNextCursor() {
        return nextCursor;
    }
}
