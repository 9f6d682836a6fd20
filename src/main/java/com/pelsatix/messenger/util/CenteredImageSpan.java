/*
 * Image span that centers its drawable on the middle of the text line instead of resting it on the
 * baseline. getSize stretches the line metrics around that center to fit the image, and draw
 * positions the image around the same point.
 */
package com.pelsatix.messenger.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Offset from baseline y to the drawable's top is the text middle minus half the image
        // height. Example: ascent -40, descent 10 and a 30-high image give 10 - 25 - 15 = -30.
        int transY = fontMetrics.descent -
                (fontMetrics.descent - fontMetrics.ascent) / 2 -
                (drawable.getBounds().bottom - drawable.getBounds().top) / 2;
        canvas.translate(x, y + transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetrics) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fontMetrics != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            int centerY = fmPaint.ascent + fontHeight / 2;

            // Uses the same center as draw, so with ascent -40, descent 10 and a 30-high image the
            // line reports ascent -30 and descent 0.
            fontMetrics.ascent = centerY - drHeight / 2;
            fontMetrics.top = fontMetrics.ascent;
            fontMetrics.bottom = centerY + drHeight / 2;
            fontMetrics.descent = fontMetrics.bottom;
        }
        return rect.right;
    }
}
