/*
 * Completion listener tied to PostbackDialogCallback's queued postback. It hides the holder's
 * progress indicator and re-enables taps on the panel.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.async.CompletionListener;

class PostbackProgressCallback implements CompletionListener {
    final PostbackDialogCallback callback;

    PostbackProgressCallback(PostbackDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        callback.listener.holder.postbackProgress.setVisibility(View.GONE);
        callback.listener.holder.panel.setClickable(true);
    }
}
