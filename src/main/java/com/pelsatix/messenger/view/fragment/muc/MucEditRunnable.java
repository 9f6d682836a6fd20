/*
 * Opens the room profile for a tapped room mention, once the delay set by MucEditDelayedClick has
 * passed.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.view.helper.ToastUtils;

class MucEditRunnable implements Runnable {

    private final MucEditDelayedClick delayedClick;

    MucEditRunnable(MucEditDelayedClick delayedClick) {
        this.delayedClick = delayedClick;
    }

    @Override
    public void run() {
        // The connection is checked again at run time because it can drop during the 300 ms delay.
        // When offline, the user sees a toast and the dialog stays open.
        if (delayedClick.span.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(delayedClick.span.fragment.getContext(), R.string.network_state_network_disconnected);
            return;
        }

        // The profile is opened as TalkType.MUC first, and only then is the mention dialog
        // dismissed.
        MucFragment.openMucProfile(delayedClick.span.fragment, delayedClick.jid, TalkType.MUC);
        delayedClick.span.fragment.dismissProgressDialog();
    }
}
