/*
 * Image view that draws its picture only where a mask drawable has pixels. onSizeChanged records
 * the view bounds. onDraw paints the mask into an offscreen layer, then opens a second layer with
 * an SRC_ATOP paint and draws the image into it. Restoring both layers composites the image onto
 * the mask's pixels only.
 */
package com.pelsatix.messenger.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelsatix.messenger.R;

public class CarouselImageView extends AppCompatImageView {
    Drawable maskDrawable;
    Paint layerPaint;
    Paint maskPaint;

    Rect clipRect;
    RectF clipRectF;

    public CarouselImageView(Context context) {
        this(context, null);
    }

    public CarouselImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselImageView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is not passed to super; it is used only when reading the styled attributes
        // below.
        super(context, attrs);

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.CarouselImageView, defStyle, 0);
        int maskResID = 0;
        // Values 0, 1 and 2, including the default 0, all select the same carousel mask.
        switch (a.getInteger(0, 0)) {
            case 0:
            case 1:
            case 2:
                maskResID = R.drawable.image_mask_carousel;
        }

        a.recycle();
        layerPaint = new Paint();
        maskDrawable = getResources().getDrawable(maskResID);
    }

    @Override
    protected void onDraw(Canvas canvas) {


        // sc is the save count before both layers, so the single restoreToCount at the end pops
        // both of them.
        int sc = canvas.saveLayer(clipRectF, layerPaint);
        maskDrawable.setBounds(clipRect);
        maskDrawable.draw(canvas);
        canvas.saveLayer(clipRectF, maskPaint);
        super.onDraw(canvas);
        canvas.restoreToCount(sc);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Both bounds are set only here, and onDraw uses them for the layers and the mask's
        // bounds.
        clipRect = new Rect(0, 0, width, height);
        clipRectF = new RectF(clipRect);
    }
}
