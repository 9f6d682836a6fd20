/*
 * Failure listener for the postback queued by ConfirmSendDialogAction; it reports the error with
 * ToastUtils.showError and writes it to the TalkFragment log.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.view.helper.ToastUtils;

class ConfirmErrorToastCallback implements FailureListener {

    final ConfirmSendDialogAction confirmAction;

    ConfirmErrorToastCallback(ConfirmSendDialogAction confirmAction) {
        this.confirmAction = confirmAction;
    }

    @Override
    public void onFailure(Throwable e) {
        // The toast shows the send-error string, a newline, then the exception message.
        ToastUtils.showError(confirmAction.handler.adapter.fragment.getMainActivity(), confirmAction.handler.adapter.fragment.getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
        TalkFragment.LOG10.error("POSTBACK failure", e);
    }
}
