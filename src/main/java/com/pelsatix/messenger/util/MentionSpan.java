/*
 * Applies a text appearance resource to mention text under its own span class, adding no behavior
 * to TextAppearanceSpan.
 */
package com.pelsatix.messenger.util;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

public class MentionSpan extends TextAppearanceSpan {

    public MentionSpan(Context context, int appearance) {
        super(context, appearance);
    }
}
