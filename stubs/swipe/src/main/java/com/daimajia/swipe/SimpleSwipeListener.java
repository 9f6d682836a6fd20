/*
 * Stand-in for com.daimajia.swipe.SimpleSwipeListener (AndroidSwipeLayout), which the package
 * registry does not serve. As in the library it is the adapter of SwipeLayout.SwipeListener: every
 * callback does nothing, and a subclass overrides the ones it needs.
 */
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {

    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
    }
}
