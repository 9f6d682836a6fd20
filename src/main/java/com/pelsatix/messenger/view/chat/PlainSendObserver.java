/*
 * Observer for PlainSendDialogAction's Completable. On success it posts PlainHideProgressRunnable;
 * on error it toasts the send-error string plus exception message, logs it and posts
 * PlainHideProgressOnErrorRunnable.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.view.helper.ToastUtils;

class PlainSendObserver extends ErrorHandlingObserver {
    final PlainSendDialogAction action;

    PlainSendObserver(PlainSendDialogAction plainSendDialogAction) {
        action = plainSendDialogAction;
    }

    @Override
    public void onComplete() {
        // Each outcome posts a runnable that restores the progress bar and menu button, so the row
        // is not left blocked once a send ends.
        action.fragment.mainHandler.post(new PlainHideProgressRunnable(this));
    }

    @Override
    public void onError(Throwable e) {
        ToastUtils.show(action.fragment.getMainActivity(), action.fragment.getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
        TalkFragment.LOG10.error("POSTBACK failure", e);
        action.fragment.mainHandler.post(new PlainHideProgressOnErrorRunnable(this));
    }
}
