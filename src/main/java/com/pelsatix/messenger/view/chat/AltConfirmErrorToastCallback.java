/*
 * Failure listener for the postback queued by AltConfirmSendDialogAction; it shows an error toast
 * through ToastUtils.showError and writes the exception to the TalkFragment log.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.view.helper.ToastUtils;

class AltConfirmErrorToastCallback implements FailureListener {

    final AltConfirmSendDialogAction altConfirmAction;

    AltConfirmErrorToastCallback(AltConfirmSendDialogAction altConfirmAction) {
        this.altConfirmAction = altConfirmAction;
    }

    @Override
    public void onFailure(Throwable e) {
        // The toast text is the send-error string, a newline, then e.getMessage(); a null message
        // is appended as "null" by string concatenation.
        ToastUtils.showError(altConfirmAction.handler.adapter.fragment.getMainActivity(), altConfirmAction.handler.adapter.fragment.getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
        TalkFragment.LOG10.error("POSTBACK failure", e);
    }
}
