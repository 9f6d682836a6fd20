/*
 * Observer for the date-time postback, called on the main thread as PostbackSender arranges. Both
 * outcomes dismiss the picker sheet first. Success then shows a confirmation toast, and failure
 * logs the error and shows the send-data error toast.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.view.helper.ToastUtils;

class PostbackSubscriber extends ErrorHandlingObserver {
    final PostbackSender sender;

    PostbackSubscriber(PostbackSender sender) {
        this.sender = sender;
    }

    @Override
    public void onComplete() {
        sender.sheet.dismiss();

        ToastUtils.show(sender.fragment.getContext(), R.string.toast_info_message_send_datetime_success);
    }

    @Override
    public void onError(Throwable e) {
        sender.sheet.dismiss();

        MucFragment.LOG.error("Failed to postback.", e);

        ToastUtils.showError(sender.fragment.getContext(), R.string.toast_error_send_data);
    }

}
