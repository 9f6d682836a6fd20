/*
 * Receives the outcome of the POSTBACK Completable from ActionClickHandler and restores the card
 * through the fragment's main handler. On error it also shows a toast with the send-failure text
 * and the exception message on two lines. It logs the failure before posting
 * RestoreViewOnErrorRunnable.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.observers.DisposableCompletableObserver;

class PostbackObserver extends DisposableCompletableObserver {
    final ActionClickHandler handler;
    PostbackObserver(ActionClickHandler handler){ this.handler = handler; }
    @Override
    public void onComplete() {
        handler.fragment.mainHandler.post(new RestoreViewRunnable(this));
    }

    @Override
    public void onError(Throwable err) {
        ToastUtils.show(handler.fragment.getMainActivity(), handler.fragment.getString(R.string.toast_error_send_data) + "\n" + err.getMessage());
        TalkFragment.LOG10.error("POSTBACK failure", err);
        handler.fragment.mainHandler.post(new RestoreViewOnErrorRunnable(this));
    }
}
