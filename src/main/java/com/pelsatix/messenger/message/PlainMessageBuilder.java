/*
 * Builds a fixed message from resource resId with no formatting. Passing any argument makes build
 * throw, and the parsers catch that and return the raw message.
 */
package com.pelsatix.messenger.message;

import android.content.Context;

public class PlainMessageBuilder extends MessageBuilder {

    private final int resId;

    public PlainMessageBuilder(String id, int resId) {
        super(id);
        this.resId = resId;
    }

    @Override
    public String build(Context context, Object... args) throws Exception {
        if (args.length != 0) {
            throw new Exception("this Message not need arguments.");
        }
        return context.getString(resId);
    }
}
