/*
 * A Picasso transformation that crops a loaded image into a filled circle and draws a white ring
 * over its edge; the three constructor values fix the geometry, and key() makes them part of
 * Picasso's cache identity.
 */
package com.pelsatix.messenger.rest;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

    private final int radius;
    /**
     * This is subtracted from the width and height before halving, which shifts the centre up and
     * left. For example, a 100x100 source with margin 10 is centred at (45, 45) through integer
     * division.
     */
    private final int margin;
    private final int strokeWidth;

    public CircleTransformation(int radius, int margin, int strokeWidth) {
        this.radius = radius;
        this.margin = margin;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader maps source pixels onto whatever shape is drawn, and CLAMP on both axes
        // repeats the edge pixels if the circle reaches past the bitmap.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // The output is the same size as the source with an alpha channel, so everything outside
        // the circle stays transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawCircle((source.getWidth() - margin) / 2, (source.getHeight() - margin) / 2, radius - 2, paint);

        // The output is a freshly created bitmap, so the source is recycled; Picasso expects a
        // transformation to recycle its input when it returns a different bitmap.
        if (source != output) {
            source.recycle();
        }

        Paint paint1 = new Paint();
        paint1.setColor(Color.WHITE);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setAntiAlias(true);
        // A stroke is centred on the circle's edge, so half of strokeWidth covers the image and
        // half lies outside it. The ring uses the same radius - 2 as the fill.
        paint1.setStrokeWidth(strokeWidth);

        canvas.drawCircle((source.getWidth() - margin) / 2, (source.getHeight() - margin) / 2, radius - 2, paint1);
        return output;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so two instances with equal radius, margin and
        // strokeWidth share cached output.
        return "rounded(radius=" + radius + ", margin=" + margin + ", strokeWidth=" + strokeWidth + ")";
    }
}
