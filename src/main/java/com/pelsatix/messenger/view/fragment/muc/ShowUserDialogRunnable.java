/*
 * Opens the logged-in user's own profile as TalkType.SUC after the edit-area delay, using the
 * sender id from the original message.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.view.helper.ToastUtils;

class ShowUserDialogRunnable implements Runnable {

    private final ShowUserDialogDelayedClick delayedClick;

    ShowUserDialogRunnable(ShowUserDialogDelayedClick delayedClick) {
        this.delayedClick = delayedClick;
    }

    @Override
    public void run() {
        // The connection is checked again when the runnable runs, since it may have dropped during
        // the 300 ms delay. When offline, a toast is shown and the dialog is left open.
        if (delayedClick.click.adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(delayedClick.click.adapter.fragment.getContext(), R.string.network_state_network_disconnected);
            return;
        }

        MucFragment.openMucProfile(delayedClick.click.adapter.fragment, delayedClick.click.any.getSummary(), TalkType.SUC);
        // The dialog is dismissed only after openMucProfile has been called.
        delayedClick.click.adapter.fragment.dismissProgressDialog();
    }
}
