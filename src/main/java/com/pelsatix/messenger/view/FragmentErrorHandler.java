/*
 * Turns errors reported to a fragment into user-facing toasts, choosing the message from the error
 * type and, for some types, from the repository's current network state. Unexpected error types
 * and unknown network states are also logged.
 */
package com.pelsatix.messenger.view;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.http.HttpTimeOutException;
import com.pelsatix.messenger.rest.RestTimeoutException;
import com.pelsatix.messenger.smack.XmppTimeoutException;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.helper.ToastUtils;

public class FragmentErrorHandler extends FragmentErrorCallback {

    private static final TaggedLogger LOG = TaggedLogger.forClass(FragmentErrorHandler.class);

    /**
     * Used only to read the current network status when an error arrives.
     */
    private final TalkHost services;

    public FragmentErrorHandler(Fragment fragment, TalkHost services) {
        super(fragment);
        this.services = services;
    }

    @Override
    protected void handleError(Throwable error) {
        // A disconnect error alone does not say which side is down, so the current network state
        // chooses between the network and the server message.
        if (error instanceof NetworkDisconnectedException) {
            NetworkStatus status = services.getRepository().getNetworkStatus();
            switch (status.getState()) {
                case NETWORK_DISCONNECTED:
                    ToastUtils.showNetworkDisconnected(getFragment().getActivity());
                    break;

                case SERVER_DISCONNECTED:
                    ToastUtils.showServerDisconnected(getFragment().getActivity());
                    break;

                // Any other state is logged with the error and falls back to the generic error
                // toast.
                default:
                    LOG.error("Unknown network state: state=" + status.getState().toString(), error);
                    ToastUtils.showError(getFragment().getActivity());
                    break;
            }
        } else if (error instanceof XmppTimeoutException) {
            ToastUtils.showError(getFragment().getActivity(), R.string.toast_error_time_out);
        } else if (error instanceof RestTimeoutException || error instanceof HttpTimeOutException) {
            NetworkStatus status = services.getRepository().getNetworkStatus();
            switch (status.getState()) {
                case SERVER_DISCONNECTED:
                    ToastUtils.showServerDisconnected(getFragment().getActivity());
                    break;

                default:
                    ToastUtils.showError(getFragment().getActivity(), R.string.toast_error_time_out);
                    break;
            }
        } else {
            ToastUtils.showError(getFragment().getActivity());
            LOG.error("Unknown error occurred. : ", error);
        }
    }
}
