/*
 * Runs on the main handler after the delay set by DelayedResendClickListener. If the server is no
 * longer connected it shows an error toast and stops. Otherwise it opens the profile for the
 * message's summary with TalkType.SUC and dismisses the fragment's progress dialog, which holds
 * the dialog ShowDetailClickListener opened.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.view.helper.ToastUtils;

class ResendMessageRunnable implements Runnable {
    final DelayedResendClickListener clickListener;
    ResendMessageRunnable(DelayedResendClickListener clickListener){ this.clickListener = clickListener; }
    @Override
    public void run() {

        // Checked again because the connection can drop during the 300 millisecond delay.
        if (clickListener.listener.adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.showError(clickListener.listener.adapter.fragment.getContext(), R.string.network_state_network_disconnected);
            return;
        }

        clickListener.listener.adapter.fragment.openProfile(
                clickListener.listener.message.getSummary(), TalkType.SUC);
        clickListener.listener.adapter.fragment.dismissProgressDialog();
    }
}
