/*
 * Failure listener for the queued carousel password postback. It shows an error toast that puts
 * the cause's message on a new line after the send-data error string, then logs the throwable
 * through MucFragment.LOG.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.view.helper.ToastUtils;

class PasswordPostbackErrorCallback implements FailureListener {
    final PasswordPostbackDialogCallback callback;

    PasswordPostbackErrorCallback(PasswordPostbackDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Throwable cause) {
        ToastUtils.showError(callback.listener.adapter.fragment.getMainActivity(), callback.listener.adapter
                .fragment.getString(R.string.toast_error_send_data) + "\n" + cause.getMessage());
        MucFragment.LOG.error("POSTBACK failure", cause);
    }
}
