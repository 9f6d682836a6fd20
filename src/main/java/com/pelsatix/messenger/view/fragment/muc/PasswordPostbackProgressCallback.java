/*
 * Completion listener for the carousel password postback. It hides the progress indicator and
 * makes the panel clickable again, undoing what PasswordPostbackDialogCallback set before
 * queueing.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.async.CompletionListener;

class PasswordPostbackProgressCallback implements CompletionListener {
    final PasswordPostbackDialogCallback callback;

    PasswordPostbackProgressCallback(PasswordPostbackDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        callback.listener.holder.postbackProgress.setVisibility(View.GONE);
        callback.listener.holder.panel.setClickable(true);
    }
}
