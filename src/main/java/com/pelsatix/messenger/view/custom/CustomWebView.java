/*
 * WebView that reports touch gestures to a TouchListener: touch start on each down, drag start
 * once on the first move, and touch end when a drag finishes. touchActive records whether a move
 * has been seen in the current gesture. Every event is still passed on to the WebView afterwards.
 */
package com.pelsatix.messenger.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    private boolean touchActive = false;
    private TouchListener touchListener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A listener must be set through setWebViewTouchEventListener before touches
                // arrive, since it is called here without a null check.
                touchListener.onTouchStart();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchActive) {
                    touchListener.onDragStart();
                    touchActive = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap, meaning UP with no MOVE, produces no onTouchEnd. UP and CANCEL both
                // end a drag and reset touchActive.
                if (touchActive)
                    touchListener.onTouchEnd();
                touchActive = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setWebViewTouchEventListener(TouchListener listener) {
        this.touchListener = listener;
    }

    public interface TouchListener {
        void onDragStart();
        void onTouchStart();
        void onTouchEnd();
    }
}
