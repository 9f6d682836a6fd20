/*
 * Turns a guarded row click into a delayed open of the safety answer screen. The click only
 * schedules an OpenChatRunnable on the fragment's handler, and that runnable later reads the
 * fragment, user id and display name stored here.
 */
package com.pelsatix.messenger.view.safety;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardListener;

/**
 * Implements {@link ClickGuardListener} to open {@link SafetyAnswerFragment}
 * with small delay after row clicked.
 */
class DelayedClickListener extends ClickGuardListener {

    final SafetyConfirmationListFragment fragment;

    final String userId;

    final String displayName;

    DelayedClickListener(SafetyConfirmationListFragment fragment, String userId, String displayName) {
        this.fragment = fragment;
        this.userId = userId;
        this.displayName = displayName;
    }

    @Override
    public void onGuardedClick(View v) {
        // The runnable runs 300 ms after the click, so its network check and screen change happen
        // then, not at click time.
        fragment.handler.postDelayed(new OpenChatRunnable(this), 300);
    }
}
