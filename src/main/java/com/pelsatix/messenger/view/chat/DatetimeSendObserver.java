/*
 * Finishes a date-time picker send for a RequestSender. Both outcomes first dismiss the sender's
 * picker dialog; completion then shows a success toast, while an error is logged and shown as an
 * error toast.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.view.helper.ToastUtils;

/**
 * Handle the result of the DateTime picker request
 */
class DatetimeSendObserver extends ErrorHandlingObserver {
    final RequestSender sender;
    DatetimeSendObserver(RequestSender sender){ this.sender = sender; }

    @Override
    public void onComplete() {
        // Close the dialog
        sender.dateTimePicker.dismiss();
        ToastUtils.show(sender.talkFragment.getContext(), R.string.toast_info_message_send_datetime_success);
    }

    @Override
    public void onError(Throwable e) {
        // Close the dialog
        sender.dateTimePicker.dismiss();
        TalkFragment.LOG10.error("Failed to postback.", e);
        ToastUtils.showError(sender.talkFragment.getContext(), R.string.toast_error_send_data);
    }
}
