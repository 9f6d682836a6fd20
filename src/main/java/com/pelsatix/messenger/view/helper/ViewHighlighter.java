package com.pelsatix.messenger.view.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.ColorRes;

/**
 * Marks a view's state with a colour resource: a row's background when it is selected, or a
 * button's tint when it is enabled or disabled.
 */
public class ViewHighlighter {

    /**
     * Paints the view's background with the colour.
     */
    public static void highlight(Context context, View view, @ColorRes int colorRes) {
        view.setBackgroundColor(context.getColor(colorRes));
    }

    public static void applyBackgroundColor(Context context, View view, @ColorRes int colorRes) {
        highlight(context, view, colorRes);
    }

    /**
     * Tints the view's background, keeping its shape.
     */
    public static void setBackgroundTint(Context context, View view, @ColorRes int colorRes) {
        view.setBackgroundTintList(ColorStateList.valueOf(context.getColor(colorRes)));
    }

    public static void applyColor(Context context, View view, @ColorRes int colorRes) {
        setBackgroundTint(context, view, colorRes);
    }
}
