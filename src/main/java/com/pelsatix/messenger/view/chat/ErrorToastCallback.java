/*
 * Failure listener tied to a MenuActionHandler that shows a plain toast, via ToastUtils.show
 * rather than showError, with the send-error text and exception message, then logs the failure.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.view.helper.ToastUtils;

class ErrorToastCallback implements FailureListener {
    final MenuActionHandler handler;

    ErrorToastCallback(MenuActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(Throwable e) {
        ToastUtils.show(handler.adapter.fragment.getMainActivity(), handler.adapter.fragment.getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
        TalkFragment.LOG10.error("POSTBACK failure", e);
    }
}
