/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which the package registry does
 * not serve. It keeps the library's names for the members the app calls: a FrameLayout whose last
 * child is the surface; addDrag registers a bottom view for the left or right edge, and dragging
 * the surface sideways reveals it. The layout opens or closes when the finger is lifted and tells
 * its listeners, as the library does.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Drags only horizontally, tracking the surface's offset from the left padding. The library also
 * offers open, close and getOpenStatus; this stub has none of them, so callers cannot open or
 * close it in code or read its state, and that state stays private.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only the two horizontal edges exist here, while the library's DragEdge also has Top and
     * Bottom, so vertical swipes cannot be set up with this stub.
     */
    public enum DragEdge { Left, Right }

    /** LayDown: the bottom view stays under the surface. PullOut: it is pulled in beside it. */
    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status { Close, Middle, Open }

    private final Map<DragEdge, View> bottomViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private Status status = Status.Close;
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void addDrag(DragEdge edge, View bottomView) {
        bottomViews.put(edge, bottomView);
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled && offset != 0) {
            moveSurfaceTo(0);
        }
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int edgeWidth(DragEdge edge) {
        View bottom = bottomViews.get(edge);
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface != null && offset != 0) {
            surface.offsetLeftAndRight(offset);
        }
        placeBottomViews();
    }

    /** Puts each bottom view at its edge, beside the surface for PullOut, and shows the one being revealed. */
    private void placeBottomViews() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        for (Map.Entry<DragEdge, View> entry : bottomViews.entrySet()) {
            View bottom = entry.getValue();
            int width = bottom.getMeasuredWidth();
            int x;
            if (entry.getKey() == DragEdge.Left) {
                x = showMode == ShowMode.PullOut ? surface.getLeft() - width : getPaddingLeft();
            } else {
                x = showMode == ShowMode.PullOut ? surface.getRight() : getWidth() - getPaddingRight() - width;
            }
            bottom.layout(x, bottom.getTop(), x + width, bottom.getTop() + bottom.getMeasuredHeight());
            boolean shown = entry.getKey() == DragEdge.Left ? offset > 0 : offset < 0;
            bottom.setVisibility(shown ? VISIBLE : INVISIBLE);
        }
    }

    private void moveSurfaceTo(int target) {
        View surface = getSurfaceView();
        if (surface != null && dragHelper.smoothSlideViewTo(surface, getPaddingLeft() + target, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void onOffsetChanged(int newOffset, int top) {
        int previous = offset;
        offset = newOffset;
        placeBottomViews();
        int full = newOffset > 0 ? edgeWidth(DragEdge.Left) : edgeWidth(DragEdge.Right);
        if (status == Status.Close && newOffset != 0) {
            status = Status.Middle;
            for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
        } else if (status == Status.Open && Math.abs(newOffset) < Math.abs(previous)) {
            status = Status.Middle;
            for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
        }
        for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, newOffset, top);
        if (newOffset == 0 && status != Status.Close) {
            status = Status.Close;
            for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
        } else if (newOffset != 0 && Math.abs(newOffset) == full && status != Status.Open) {
            status = Status.Open;
            for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || bottomViews.isEmpty()) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        if (intercept) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || bottomViews.isEmpty()) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private final class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return swipeEnabled && child == getSurfaceView() && !bottomViews.isEmpty();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return edgeWidth(DragEdge.Left) + edgeWidth(DragEdge.Right);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int relative = left - getPaddingLeft();
            return getPaddingLeft() + Math.max(-edgeWidth(DragEdge.Right), Math.min(edgeWidth(DragEdge.Left), relative));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onOffsetChanged(left - getPaddingLeft(), top);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(SwipeLayout.this, xvel, yvel);
            int target = 0;
            if (offset > 0 && (offset > edgeWidth(DragEdge.Left) / 2 || xvel > 0)) {
                target = edgeWidth(DragEdge.Left);
            } else if (offset < 0 && (-offset > edgeWidth(DragEdge.Right) / 2 || xvel < 0)) {
                target = -edgeWidth(DragEdge.Right);
            }
            if (dragHelper.settleCapturedViewAt(getPaddingLeft() + target, releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }
    }
}
