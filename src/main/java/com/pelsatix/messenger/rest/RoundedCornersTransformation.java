/*
 * Picasso transformation that redraws an image onto a same-size transparent bitmap as a rounded
 * rectangle inset by a margin, then outlines it with a white stroke. key() builds its cache key
 * from all three settings, so images that differ in any one setting are cached apart.
 */
package com.pelsatix.messenger.rest;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedCornersTransformation implements Transformation {

    private final int radius;

    private final int margin;

    private final int strokeWidth;

    public RoundedCornersTransformation(int radius, int margin, int strokeWidth) {
        this.radius = radius;
        this.margin = margin;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Example: a 100x100 source with margin 4 fills RectF(4, 4, 96, 96). The shader maps
        // pixels one to one, so the image is cropped rather than scaled, and the margin stays
        // transparent.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        final Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setColor(Color.WHITE);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(strokeWidth);
        // The stroke is centred on the same rectangle's edge, so half of strokeWidth falls into
        // the margin.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin + 0, source.getHeight() - margin + 0), radius, radius, paint1);

        // Picasso expects the source to be recycled when a new bitmap is returned; createBitmap
        // always makes a new one here, so this always runs.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + radius + ", margin=" + margin + ", strokeWidth=" + strokeWidth + ")";
    }
}
