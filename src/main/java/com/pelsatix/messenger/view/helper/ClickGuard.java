package com.pelsatix.messenger.view.helper;

import android.os.SystemClock;

/**
 * Drops a tap that follows the previous accepted one too closely, so that a double tap opens a
 * screen or sends a request only once. The alternative gate is kept apart, so that a second kind
 * of control does not block the first. A clock that starts again (a new process) allows the tap.
 */
public final class ClickGuard {

    private static final long INTERVAL_MILLIS = 500;

    private static long lastClick = Long.MIN_VALUE / 2;

    private static long lastAltClick = Long.MIN_VALUE / 2;

    private ClickGuard() {

    }

    public static synchronized boolean allowClick() {
        long now = SystemClock.elapsedRealtime();
        if (now >= lastClick && now - lastClick < INTERVAL_MILLIS) {
            return false;
        }
        lastClick = now;
        return true;
    }

    public static synchronized boolean allowAltClick() {
        long now = SystemClock.elapsedRealtime();
        if (now >= lastAltClick && now - lastAltClick < INTERVAL_MILLIS) {
            return false;
        }
        lastAltClick = now;
        return true;
    }
}
