/*
 * Main-thread observer of SendDialogAction's Completable. Completion posts HideProgressRunnable;
 * an error shows a toast of the send-error string plus exception message, logs it and posts
 * HideProgressOnErrorRunnable, so both paths restore the menu button.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.view.helper.ToastUtils;

class SendDataObserver extends ErrorHandlingObserver {
    final SendDialogAction action;

    SendDataObserver(SendDialogAction sendDialogAction) {
        action = sendDialogAction;
    }

    @Override
    public void onComplete() {
        action.fragment.mainHandler.post(new HideProgressRunnable(this));
    }

    @Override
    public void onError(Throwable e) {
        ToastUtils.show(action.fragment.getMainActivity(), action.fragment.getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
        TalkFragment.LOG10.error("POSTBACK failure", e);
        action.fragment.mainHandler.post(new HideProgressOnErrorRunnable(this));
    }
}
