/*
 * Failure listener for the plain carousel POSTBACK. It shows the send-data error string followed
 * by the cause's message on a new line, then logs the throwable through MucFragment.LOG.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.view.helper.ToastUtils;

class PostbackErrorCallback implements FailureListener {
    final ActionClickListener listener;

    PostbackErrorCallback(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Throwable cause) {
        ToastUtils.showError(listener.adapter.fragment.getMainActivity(), listener.adapter.fragment.getString(R.string.toast_error_send_data) + "\n" +
                cause.getMessage());
        MucFragment.LOG.error("POSTBACK failure", cause);
    }
}
