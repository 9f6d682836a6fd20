/*
 * Infers soft-keyboard visibility from changes in this layout's height and reports it to
 * registered listeners. onSizeChanged classifies every resize, and a posted Runnable later walks
 * the listener list on the view's thread. Registration and dispatch synchronise on the same list.
 */
package com.pelsatix.messenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

public class KeyboardEventLinearLayout extends LinearLayout {

    /**
     * Guarded by its own monitor in add, remove and both notify runnables.
     */
    private final List<OnKeyboardVisibilityListener> listeners = new LinkedList<>();

    public KeyboardEventLinearLayout(Context context) {
        super(context);
    }

    public KeyboardEventLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardEventLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addListener(OnKeyboardVisibilityListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnKeyboardVisibilityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: a height going from 900 to 1200 (growth 300) reports hidden; a growth of 299,
        // no change or any shrink reports shown, so every resize notifies one way or the other.
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a growth of at least 300px counts as the keyboard being hidden.
        if (h < oldh || (h - oldh) < 300) {
            notifyKeyboardShown();
        } else {
            notifyKeyboardHidden();
        }
    }

    public interface OnKeyboardVisibilityListener {

        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private void notifyKeyboardShown() {
        // Callbacks run later from the view's message queue rather than inside the layout pass
        // that called onSizeChanged.
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (OnKeyboardVisibilityListener listener : listeners) {
                        listener.onKeyboardShown();
                    }
                }
            }
        });
    }

    private void notifyKeyboardHidden() {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (OnKeyboardVisibilityListener listener : listeners) {
                        listener.onKeyboardHidden();
                    }
                }
            }
        });
    }
}
