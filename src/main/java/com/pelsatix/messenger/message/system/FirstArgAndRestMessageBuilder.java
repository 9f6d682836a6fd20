/*
 * Formats resId with the first argument plus, when there are three or more arguments, one
 * comma-joined string of the rest, so the resource needs only two placeholders however many items
 * follow.
 */
package com.pelsatix.messenger.message.system;

import android.content.Context;

import com.pelsatix.messenger.message.MessageBuilder;

/**
 * With more than two args, formats with args[0] and the remaining args joined by ", ".
 */
public class FirstArgAndRestMessageBuilder extends MessageBuilder {

    private final int resId;

    protected FirstArgAndRestMessageBuilder(String id, int resId) {
        super(id);
        this.resId = resId;
    }

    @Override
    public String build(Context context, Object... args) {
        String result;
        // Args ["a","b","c"] become getString(resId, "a", "b, c"); two or fewer args are passed
        // through unchanged.
        if (2 < args.length) {
            StringBuilder concat = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                concat.append(args[i]);
                if (i < args.length - 1) {
                    concat.append(", ");
                }
            }
            // The cast needs args[0] to be a String, which holds for the String arrays the parsers
            // build.
            result = context.getString(resId, new String[]{(String) args[0], concat.toString()});
        } else {
            result = context.getString(resId, args);
        }
        return result;
    }
}
