/*
 * Turns an unread count into badge text and picks the badge background drawable from a visibility
 * flag.
 */
package com.pelsatix.messenger.view;

import com.pelsatix.messenger.R;

public final class BadgeHelper {

    private static final int MAX_COUNT = 99;

    private static final String OVERFLOW_TEXT = "99+";

    private BadgeHelper() {
    }

    /**
     * Zero or negative gives empty text, 1 to 99 the number itself, and 100 or more the fixed
     * overflow text; for example 42 gives "42" and 150 gives "99+".
     */
    public static String formatCount(long count) {
        if (count <= 0) {
            return "";
        }

        if (count > MAX_COUNT) {
            return OVERFLOW_TEXT;
        }

        return String.valueOf(count);
    }

    public static int getBadgeResource(boolean visible) {
        // Zero stands for no background resource when the badge is hidden.
        return visible ? R.drawable.shape_badge : 0;
    }
}
