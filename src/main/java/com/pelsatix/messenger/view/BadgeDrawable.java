/*
 * Draws the standard drawer arrow icon and, when switched on, a filled circle badge with optional
 * centred text near its top-right corner. Each setter changes the paint or state only when the
 * value differs, and then calls invalidateSelf so the next draw pass shows the change. draw always
 * paints the arrow first, so the badge sits on top of it.
 */
package com.pelsatix.messenger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Objects;

public class BadgeDrawable extends androidx.appcompat.graphics.drawable.DrawerArrowDrawable {

    /**
     * Badge radius as a fraction of the bounds width; for a bounds 100 wide the radius is 30.
     */
    private static final float RADIUS_RATIO = 0.3f;

    /**
     * Vertical position of the badge centre as a fraction of the bounds height; for a bounds 80
     * high the centre sits at y 12.
     */
    private static final float OFFSET_RATIO = 0.15f;

    private Paint backgroundPaint;

    private Paint textPaint;

    private String text;

    /**
     * Starts false, so only the arrow is drawn until setBadgeVisible(true) is called.
     */
    private boolean visible;

    public BadgeDrawable(Context context) {
        super(context);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.RED);
        backgroundPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32.0f);
    }

    public void setText(String text) {
        // Objects.equals treats two nulls as equal, so setting null twice does not trigger a
        // redraw.
        if (!Objects.equals(this.text, text)) {
            this.text = text;
            invalidateSelf();
        }
    }

    public void setBackgroundColor(int color) {
        if (backgroundPaint.getColor() != color) {
            backgroundPaint.setColor(color);
            invalidateSelf();
        }
    }

    public void setBadgeVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            invalidateSelf();
        }
    }

    public void setTextColor(int color) {
        if (textPaint.getColor() != color) {
            textPaint.setColor(color);
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The arrow is drawn even when the badge is hidden.
        super.draw(canvas);
        if (!visible) {
            return;
        }

        // The badge sits in the top right corner of the bounds.
        Rect bounds = getBounds();
        // Worked example for bounds 100 by 80: cx = 85, cy = 12, radius = 30, all measured from
        // zero rather than from the bounds' left and top.
        float cx = bounds.width() * 0.85f;
        float cy = bounds.height() * OFFSET_RATIO;
        float radius = bounds.width() * RADIUS_RATIO;

        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        // The circle is drawn even with null or empty text, giving a plain dot badge.
        if (text != null && text.length() != 0) {
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            // Adding half the measured text height to the centre moves the baseline down so the
            // glyphs sit roughly centred on cy.
            canvas.drawText(text, cx, cy + textBounds.height() / 2, textPaint);
        }
    }

    public int getBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public boolean isBadgeVisible() {
        return visible;
    }
}
