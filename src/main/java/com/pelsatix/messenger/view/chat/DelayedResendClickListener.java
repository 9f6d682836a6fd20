/*
 * Handles a tap on the edit area of the profile dialog from ShowDetailClickListener. It posts a
 * ResendMessageRunnable to the fragment's main handler, which runs it 300 milliseconds later.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class DelayedResendClickListener extends ClickGuardAltListener {
    final ShowDetailClickListener listener;
    DelayedResendClickListener(ShowDetailClickListener listener){ this.listener = listener; }
    @Override
    protected void onGuardedClick(View v) {
        // Run after a short delay on the main thread
        listener.adapter.fragment.mainHandler.postDelayed(new ResendMessageRunnable(this), 300);
    }
}
