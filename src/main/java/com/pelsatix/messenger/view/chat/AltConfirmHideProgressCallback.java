/*
 * Completion listener for AltConfirmSendDialogAction's postback that undoes the busy state set
 * before queuing: it hides postbackProgress and makes the panel clickable again so the user can
 * act on it.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.pelsatix.messenger.async.CompletionListener;

class AltConfirmHideProgressCallback implements CompletionListener {

    final AltConfirmSendDialogAction altConfirmAction;

    AltConfirmHideProgressCallback(AltConfirmSendDialogAction altConfirmAction) {
        this.altConfirmAction = altConfirmAction;
    }

    @Override
    public void onComplete() {
        altConfirmAction.handler.holder.postbackProgress.setVisibility(View.GONE);
        altConfirmAction.handler.holder.panel.setClickable(true);
    }
}
