/*
 * Turns a string of epoch milliseconds into a Date.
 */
package com.pelsatix.messenger.smack.support;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import com.pelsatix.messenger.util.TaggedLogger;

import java.util.Date;

/**
 * Provides date parse support.
 */
public final class DateParser {

    private static final TaggedLogger logger = TaggedLogger.forClass(DateParser.class);

    private DateParser() {
    }

    public static Date parseDate(String string) {
        checkNotNull(string, "string");

        Date date;
        try {
            // Example: "1000" gives one second after the epoch. A non-numeric string such as "abc"
            // is logged and replaced with the current time, so callers get neither null nor a
            // parse exception.
            long millis = Long.parseLong(string);
            date = new Date(millis);
        } catch (NumberFormatException e) {
            logger.error("Failed to parse date string");
            date = new Date();
        }
        return date;
    }
}
