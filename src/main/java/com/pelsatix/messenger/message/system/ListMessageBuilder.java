/*
 * Formats resId with all arguments joined into one ", "-separated string when there are two or
 * more, so a single placeholder can show any number of items.
 */
package com.pelsatix.messenger.message.system;

import android.content.Context;

import com.pelsatix.messenger.message.MessageBuilder;

/**
 * With more than one arg, formats with all args joined by ", ".
 */
final class ListMessageBuilder extends MessageBuilder {

    private final int resId;

    public ListMessageBuilder(String id, int resId) {
        super(id);
        this.resId = resId;
    }

    @Override
    public String build(Context context, Object... args) {
        String result;
        // Args ["a","b","c"] give getString(resId, "a, b, c"); zero or one arg passes through
        // as-is, and one arg produces the same text that joining would.
        if (1 < args.length) {
            StringBuilder concat = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                concat.append(args[i]);
                if (i < args.length - 1) {
                    concat.append(", ");
                }
            }
            result = context.getString(resId, new Object[]{concat.toString()});
        } else {
            result = context.getString(resId, args);
        }
        return result;
    }
}
