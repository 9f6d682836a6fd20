/*
 * Shows an image through a Matrix that the user can pan with one finger, pinch with two and toggle
 * with a double tap. setFrame fits the image to the view on each layout and records that fit as
 * the minimum scale. onTouchEvent turns gestures into zoomAt calls or translations. Each
 * touch-driven change and each layout ends in keepInBounds, which clamps and centres the image
 * before applying the matrix. initMatrix must run after a drawable is set, because the image size
 * and the touch listener depend on it.
 */
package com.pelsatix.messenger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaleImageView extends AppCompatImageView implements View.OnTouchListener {

    private Context context;
    private float lastSpan;
    /**
     * Fit scale from the last setFrame; zoomAt refuses to go below it.
     */
    private float minScale;
    private float maxScale = 4.0f;
    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;
    private Matrix imageMatrix;
    private final float[] matrixValues = new float[9];
    /**
     * True from a second finger going down until the last ACTION_UP; while it is set,
     * single-finger moves do not pan.
     */
    private boolean isScaling;
    private int lastX;
    private int lastY;
    private GestureDetector gestureDetector;

    public ScaleImageView(Context context) {
        super(context);
        this.context = context;

        initMatrix();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initMatrix();
    }

    /**
     * Normaliser for pinch distances; a 1080 by 1920 view gives about 2203.
     */
    private float getViewDiagonal() {
        return (float) Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight);
    }

    /**
     * Replaces the matrix with a fresh identity; the touch listener is registered only when a
     * drawable is already present.
     */
    private void initMatrix() {
        setScaleType(ScaleType.MATRIX);
        imageMatrix = new Matrix();
        Drawable d = getDrawable();
        if (d != null) {
            imageWidth = d.getIntrinsicWidth();
            imageHeight = d.getIntrinsicHeight();

            // The listener answers with the base view's onTouchEvent; when that returns true, View
            // dispatch skips the overridden onTouchEvent below.
            setOnTouchListener(this);
        }

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomOnDoubleTap((int) e.getX(), (int) e.getY());
                keepInBounds();
                return super.onDoubleTap(e);
            }
        });
    }

    protected float getMatrixValue(Matrix m, int i) {
        // i=0 : Horizontal enlargement rate
        // i=4 : Vertical expansion ratio
        // i=2 : Horizontal image coordinates [pixels]
        // i=5 : Vertical image coordinates [pixels]
        m.getValues(matrixValues);
        return matrixValues[i];
    }

    public void keepInBounds() {
        // Only the x scale is read, which holds because every postScale in this class uses equal
        // factors.
        int scaleX = (int) (imageWidth * getScale());
        int scaleY = (int) (imageHeight * getScale());

        // Example: in a view 1000 wide with the image scaled to 1500, a translation of -700 is
        // below -500, so it shifts right by 200 and the right edges meet.
        if (getTranslateX() < -(scaleX - viewWidth)) {
            imageMatrix.postTranslate(
                    -(getTranslateX() + scaleX - viewWidth), 0);
        }
        if (getTranslateX() > 0) {
            imageMatrix.postTranslate(-getTranslateX(), 0);
        }

        if (getTranslateY() < -(scaleY - viewHeight)) {
            imageMatrix.postTranslate(0,
                    -(getTranslateY() + scaleY - viewHeight));
        }

        if (getTranslateY() > 0) {
            imageMatrix.postTranslate(0, -getTranslateY());
        }

        //center if smaller than the view
        if (scaleX < viewWidth) {
            // Example: an image scaled to 600 in a 1000-wide view ends at translation 0 after the
            // checks above, then moves to 200; the halving is integer division.
            imageMatrix.postTranslate((viewWidth - scaleX) / 2, 0);
        }
        if (scaleY < viewHeight) {
            imageMatrix.postTranslate(0, (viewHeight - scaleY) / 2);
        }

        setImageMatrix(imageMatrix);
    }

    protected float getScale() {
        return getMatrixValue(imageMatrix, 0);
    }

    public float getTranslateX() {
        return getMatrixValue(imageMatrix, 2);
    }

    protected float getTranslateY() {
        return getMatrixValue(imageMatrix, 5);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        int cnt = ev.getPointerCount();//number of pointers

        // getAction keeps the pointer-index bits, so down and up events of a pointer at index 2 or
        // above fall to default and are ignored.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                if (cnt >= 2) {
                    lastSpan = distance(ev.getX(0), ev.getX(1), ev.getY(0),
                            ev.getY(1));
                    isScaling = true;
                } else {
                    lastX = (int) ev.getX();
                    lastY = (int) ev.getY();
                }
                break;

            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The lifting pointer is still counted here, so raising one of two fingers leaves
                // scaling on; it clears only on the final ACTION_UP.
                if (ev.getPointerCount() <= 1) {
                    isScaling = false;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return true;
        }

        if (cnt >= 2 && isScaling) {
            float dspan = distance(ev.getX(0), ev.getX(1), ev.getY(0),
                    ev.getY(1));
            // Example: with a 2203 diagonal, fingers spreading by 110 px give a slop of 0.05 and a
            // scale of 1.05 squared, about 1.10; the zoom is always about the view centre.
            float slop = (dspan - lastSpan) / getViewDiagonal();
            lastSpan = dspan;
            float scale = 1.0f + slop;
            scale *= scale;
            zoomAt(scale, viewWidth / 2, viewHeight / 2);
            keepInBounds();
        } else if (!isScaling) {
            int dx, dy;
            dx = lastX - (int) ev.getX();
            dy = lastY - (int) ev.getY();
            lastX = (int) ev.getX();
            lastY = (int) ev.getY();
            imageMatrix.postTranslate(-dx, -dy);
            keepInBounds();

        }
        return true;
    }

    /**
     * Runs on each layout with the new bounds and discards any zoom or pan. The width fit is
     * capped at 1 so that small images are not enlarged; if the height then overflows, the height
     * fit wins. Example: a 1000 by 4000 image in a 1080 by 1920 view gives 1.08, capped to 1, then
     * 4000 exceeds 1920, so the scale is 0.48.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        int dx = r - l;
        int dy = b - t;
        viewWidth = dx;
        viewHeight = dy;

        imageMatrix.reset();
        float scale;
        scale = ((float) viewWidth) / imageWidth;
        if (scale > 1.0f) {
            scale = 1.0f;
        }
        int x;
        int y;

        if (imageHeight * scale > viewHeight) {
            scale = ((float) viewHeight) / imageHeight;
            imageMatrix.postScale(scale, scale);
            y = 0;
            x = (r - viewWidth) / 2;
        } else {
            imageMatrix.postScale(scale, scale);
            y = (b - viewHeight) / 2;
            x = 0;
        }
        imageMatrix.postTranslate(x, y);
        setImageMatrix(imageMatrix);
        minScale = scale;
        zoomAt(minScale, viewWidth / 2, viewHeight / 2);
        keepInBounds();
        return super.setFrame(l, t, r, b);
    }

    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initMatrix();
    }

    /**
     * Zooms back to minScale when the scale is more than 0.1 above it, otherwise to maxScale.
     * Example: minScale 0.5 at scale 2.0 gives a factor of 0.25; at 0.55 it gives 4 / 0.55, about
     * 7.27, reaching 4.0.
     */
    protected void zoomOnDoubleTap(int x, int y) {
        if (minScale != getScale() && getScale() - minScale > 0.1f) {
            zoomAt(minScale / getScale(), x, y);
        } else {
            zoomAt(maxScale / getScale(), x, y);
        }

    }

    /**
     * scale is a factor on the current scale; results below minScale, or zoom-ins past maxScale,
     * are dropped unchanged. postScale acts about the origin, so the first shift recentres, e.g.
     * -500 for factor 2 in a 1000-wide view, and the next moves by the tapped point's offset from
     * centre, -(700 - 500) * 2 = -400 for x 700.
     */
    public void zoomAt(float scale, int x, int y) {//(scale of resize, the position specified when zooming)
        if (getScale() * scale < minScale) {
            return;
        }
        if (scale >= 1.0f && getScale() * scale > maxScale) {
            return;
        }
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(-(viewWidth * scale - viewWidth) / 2,
                -(viewHeight * scale - viewHeight) / 2);
        imageMatrix.postTranslate(-(x - viewWidth / 2) * scale, 0);
        imageMatrix.postTranslate(0, -(y - viewHeight / 2) * scale);
        setImageMatrix(imageMatrix);
    }
}
