/*
 * Writes BEGIN and END markers around a named section at VERBOSE level, only when the tag is
 * enabled for VERBOSE logging.
 */
package com.pelsatix.messenger.util;

import android.util.Log;

public final class TraceLog {

    private TraceLog() {
    }

    public static void traceBegin(String tag, String name) {
        if (!Log.isLoggable(tag, Log.VERBOSE)) return;

        Log.v(tag, "BEGIN: " + name);
    }

    public static void traceEnd(String tag, String name) {
        if (!Log.isLoggable(tag, Log.VERBOSE)) return;

        Log.v(tag, "END: " + name);
    }
}
