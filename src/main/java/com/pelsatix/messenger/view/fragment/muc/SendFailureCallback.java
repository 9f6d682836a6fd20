/*
 * Reports a failed postback to the user and logs it.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.view.helper.ToastUtils;

class SendFailureCallback implements FailureListener {

    final MucMenuActionListener menuListener;

    SendFailureCallback(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onFailure(Throwable e) {
        // The toast joins the generic send-error text and the exception message with a newline. A
        // null message shows as the text "null", as string concatenation does.
        ToastUtils.showError(menuListener.fragment.getMainActivity(), menuListener.fragment.getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
        MucFragment.LOG3.error("POSTBACK failure", e);
    }
}
