/*
 * Builds message text by formatting string resource resId with whatever arguments the parser
 * passes, of any count.
 */
package com.pelsatix.messenger.message;

import android.content.Context;

public class FormattedMessageBuilder extends MessageBuilder {

    private final int resId;

    public FormattedMessageBuilder(String id, int resId) {
        super(id);
        this.resId = resId;
    }

    @Override
    public final String build(Context context, Object... args) {
        return context.getString(resId, args);
    }
}
