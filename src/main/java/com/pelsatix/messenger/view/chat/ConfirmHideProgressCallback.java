/*
 * Completion listener for ConfirmSendDialogAction's postback that hides postbackProgress and makes
 * the panel clickable again, reversing the busy state set before queuing.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.pelsatix.messenger.async.CompletionListener;

class ConfirmHideProgressCallback implements CompletionListener {

    final ConfirmSendDialogAction confirmAction;

    ConfirmHideProgressCallback(ConfirmSendDialogAction confirmAction) {
        this.confirmAction = confirmAction;
    }

    @Override
    public void onComplete() {
        confirmAction.handler.holder.postbackProgress.setVisibility(View.GONE);
        confirmAction.handler.holder.panel.setClickable(true);
    }
}
