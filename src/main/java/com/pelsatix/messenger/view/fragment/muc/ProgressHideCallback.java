/*
 * Completion listener for the plain carousel POSTBACK. It hides the progress indicator and
 * re-enables panel taps, reversing what ActionClickListener set before queueing.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.async.CompletionListener;

class ProgressHideCallback implements CompletionListener {
    final ActionClickListener listener;

    ProgressHideCallback(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        listener.holder.postbackProgress.setVisibility(View.GONE);
        listener.holder.panel.setClickable(true);
    }
}
