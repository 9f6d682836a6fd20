/*
 * Opens the logged-in user's own profile as TalkType.SUC for the jid from a mention, after the
 * edit-area delay.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.view.helper.ToastUtils;

class UserEditRunnable implements Runnable {

    private final UserEditDelayedClick delayedClick;

    UserEditRunnable(UserEditDelayedClick delayedClick) {
        this.delayedClick = delayedClick;
    }

    @Override
    public void run() {
        // The server connection is checked again when this runs, because it may have dropped
        // during the delay. When offline, a toast is shown and the mention dialog stays open.
        if (delayedClick.span.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(delayedClick.span.fragment.getContext(), R.string.network_state_network_disconnected);
            return;
        }
        // The profile is opened before the mention dialog is dismissed, the same order that
        // MucEditRunnable uses.
        MucFragment.openMucProfile(delayedClick.span.fragment, delayedClick.jid, TalkType.SUC);
        delayedClick.span.fragment.dismissProgressDialog();
    }
}
