/*
 * Wraps android.util.Log with one fixed tag per instance, made from a class's simple name or a
 * given string. Each method checks a level first. error, warn, info and wtf ask Log.isLoggable for
 * this tag. debug and verbose check isDebugEnabled, which returns false, so they never write.
 */
package com.pelsatix.messenger.util;

import android.util.Log;

import com.pelsatix.messenger.ArgumentNullException;

public final class TaggedLogger {
    private static final String ELLIPSIS = "...";

    /**
     * Set once by the factory and never changed afterwards.
     */
    private String tag;

    private TaggedLogger(String tag) {
        this.tag = tag;
    }

    public static TaggedLogger forClass(Class<?> clazz) {
        if (clazz == null) {
            throw new ArgumentNullException("clazz");
        }

        return forTag(clazz.getSimpleName());
    }

    public static TaggedLogger forTag(String tag) {
        if (tag == null) {
            throw new ArgumentNullException("tag");
        }

        String name;

        // Tags over 23 characters become their first 20 plus the ellipsis, so a 30-character name
        // yields a 23-character tag. Shorter tags pass unchanged.
        if (23 < tag.length()) {
            name = tag.substring(0, 20) + ELLIPSIS;
        } else {
            name = tag;
        }

        return new TaggedLogger(name);
    }

    /**
     * Returns false unconditionally, so every debug and verbose call does nothing, whatever the
     * device log settings.
     */
    public static boolean isDebugEnabled() {
        return false;
    }

    public void debug(String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, msg);
        }
    }

    public void debug(String s, Throwable throwable) {
        if (isDebugEnabled()) {
            Log.d(tag, s, throwable);
        }
    }

    public void error(String msg) {
        if (isErrorLoggable()) {
            Log.e(tag, msg);
        }
    }

    public void info(String msg) {
        if (isInfoLoggable()) {
            Log.i(tag, msg);
        }
    }

    public void verbose(String msg) {
        if (isDebugEnabled()) {
            Log.v(tag, msg);
        }
    }

    public void warn(String msg) {
        if (isWarnLoggable()) {
            Log.w(tag, msg);
        }
    }

    public void wtf(String msg) {
        if (isWtfLoggable()) {
            Log.wtf(tag, msg);
        }
    }

    public void wtf(Throwable throwable) {
        if (isWtfLoggable()) {
            Log.wtf(tag, throwable);
        }
    }

    public void error(String msg, Throwable throwable) {
        if (isErrorLoggable()) {
            Log.e(tag, msg, throwable);
        }
    }

    public void info(String msg, Throwable throwable) {
        if (isInfoLoggable()) {
            Log.i(tag, msg, throwable);
        }
    }

    public void verbose(String msg, Throwable throwable) {
        if (isDebugEnabled()) {
            Log.v(tag, msg, throwable);
        }
    }

    public void warn(String msg, Throwable throwable) {
        if (isWarnLoggable()) {
            Log.w(tag, msg, throwable);
        }
    }

    public void wtf(String msg, Throwable throwable) {
        if (isWtfLoggable()) {
            Log.wtf(tag, msg, throwable);
        }
    }

    /**
     * Log.isLoggable compares against the tag's configured level, INFO by default, so these four
     * levels normally pass unless a system property raises that level.
     */
    private boolean isErrorLoggable() {
        return Log.isLoggable(tag, Log.ERROR);
    }

    private boolean isInfoLoggable() {
        return Log.isLoggable(tag, Log.INFO);
    }

    private boolean isWarnLoggable() {
        return Log.isLoggable(tag, Log.WARN);
    }

    private boolean isWtfLoggable() {
        return Log.isLoggable(tag, Log.ASSERT);
    }
}
