/*
 * Delayed step of the edit-area click: it checks the fragment's network state again at run time,
 * then either toasts a disconnected message or opens the profile as TalkType.SUC and dismisses the
 * progress dialog.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.view.helper.ToastUtils;

class NetworkCheckRunnable implements Runnable {

    final EditAreaClickListener listener;

    NetworkCheckRunnable(EditAreaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // On this early return dismissProgressDialog is not called, so the profile dialog stays
        // open.
        if (listener.action.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(listener.action.fragment.getContext(), R.string.network_state_network_disconnected);
            return;
        }
        listener.action.fragment.openProfile(listener.loginId, TalkType.SUC);
        listener.action.fragment.dismissProgressDialog();
    }
}
