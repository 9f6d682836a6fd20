/*
 * Runs on the fragment's handler after a row click. If the network is available at that moment, it
 * opens a SafetyAnswerFragment for the stored user through MainActivity; otherwise it shows a
 * disconnected toast.
 */
package com.pelsatix.messenger.view.safety;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.helper.ToastUtils;

class OpenChatRunnable implements Runnable {

    final DelayedClickListener listener;

    OpenChatRunnable(DelayedClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The state is read when the delayed task runs, so if the network drops during the 300 ms
        // wait, the toast is shown.
        if (this.listener.fragment.isNetworkAvailable(this.listener.fragment.getNetworkState())) {
            SafetyAnswerFragment fragment = SafetyAnswerFragment.newInstance(
                    listener.userId,
                    listener.displayName);
            ((MainActivity) this.listener.fragment.getActivity()).showFragment(fragment, 1);
        } else {
            ToastUtils.show(this.listener.fragment.getContext(), R.string.toast_error_network_disconnected);
        }
    }
}
