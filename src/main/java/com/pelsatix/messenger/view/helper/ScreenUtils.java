/*
 * Converts between pixels and dp, and reads screen and dimension sizes. It uses the system
 * Resources display metrics, not those of a given context. Every conversion truncates toward zero
 * through an int cast.
 */
package com.pelsatix.messenger.view.helper;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.DimenRes;

public final class ScreenUtils {

    public static int getScreenHeightDp() {
        return pxToDp(Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    public static int getScreenHeightPx() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp() {
        return pxToDp(Resources.getSystem().getDisplayMetrics().widthPixels);
    }

    public static int getScreenWidthPx() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;

        // For density 2.75, 10 dp gives 27.5, which returns 27 px.
        return (int) (dp * density);
    }

    public static int pxToDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;

        // For density 2.75, 1080 px gives about 392.7, which returns 392 dp.
        return (int) (px / density);
    }

    public static int getDimensionDp(Context context, @DimenRes int resId) {
        // getDimensionPixelSize has already rounded to whole pixels, and pxToDp then truncates
        // again.
        return pxToDp(context.getResources().getDimensionPixelSize(resId));
    }

    public static int getDimensionPx(Context context, @DimenRes int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }
}
