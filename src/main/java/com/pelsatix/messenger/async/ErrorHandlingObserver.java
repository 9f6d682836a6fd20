/*
 * A base RxJava Completable observer that turns errors into toasts for the user. It picks the
 * message from the exception type and, for disconnects and REST or HTTP timeouts, from the current
 * network state in the host's repository. Subclasses supply onComplete. One of the two set*Context
 * methods must be called before onError, because onError uses activity and talkHost.
 */
package com.pelsatix.messenger.async;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.http.HttpTimeOutException;
import com.pelsatix.messenger.rest.RestTimeoutException;
import com.pelsatix.messenger.smack.XmppTimeoutException;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.TalkHost;
import com.pelsatix.messenger.view.helper.ToastUtils;

public abstract class ErrorHandlingObserver extends io.reactivex.observers.DisposableCompletableObserver {

    private static TaggedLogger logger = TaggedLogger.forClass(ErrorHandlingObserver.class);

    protected Activity activity;
    protected TalkHost talkHost;

    /**
     * Fragment.getActivity() returns null when the fragment is detached, and that null is then
     * passed to ToastUtils; both setters return this so they can be chained when subscribing.
     */
    public ErrorHandlingObserver setFragmentContext(Fragment fragment, TalkHost talkHost) {
        activity = fragment.getActivity();
        this.talkHost = talkHost;
        return this;
    }

    public ErrorHandlingObserver setActivityContext(Activity activity, TalkHost talkHost) {
        this.activity = activity;
        this.talkHost = talkHost;
        return this;
    }

    @Override
    public void onError(Throwable e) {
        // For disconnects, NETWORK_DISCONNECTED and SERVER_DISCONNECTED each get their own toast;
        // any other state is logged and gets the generic error toast.
        if (e instanceof NetworkDisconnectedException) {
            NetworkStatus networkStatus = talkHost.getRepository().getNetworkStatus();
            NetworkStatus.State state = networkStatus.getState();
            switch (state) {
                case NETWORK_DISCONNECTED:
                    ToastUtils.showNetworkDisconnected(activity);
                    break;
                case SERVER_DISCONNECTED:
                    ToastUtils.showServerDisconnected(activity);
                    break;
                default:
                    logger.error("Unknown network state: state=" + networkStatus.getState().toString(), e);
                    ToastUtils.showError(activity);
                    break;
            }
        } else if (e instanceof XmppTimeoutException) {
            ToastUtils.showError(activity, R.string.toast_error_time_out);
        } else if (e instanceof RestTimeoutException || e instanceof HttpTimeOutException) {
            NetworkStatus.State state = talkHost.getRepository().getNetworkStatus().getState();
            switch (state) {
                case SERVER_DISCONNECTED:
                    ToastUtils.showServerDisconnected(activity);
                    break;
                default:
                    ToastUtils.showError(activity, R.string.toast_error_time_out);
                    break;
            }
        } else {
            // Any other Throwable gets the generic toast and is logged together with its stack
            // trace.
            ToastUtils.showError(activity);
            logger.error("Unknown error occurred. : ", e);
        }
    }
}
