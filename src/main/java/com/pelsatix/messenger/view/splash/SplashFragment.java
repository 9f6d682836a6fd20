/*
 * Shows the start-up splash screen. It plays the feed_in animator on the logo, starts the session
 * once the view exists, and on resume registers for session error and result callbacks. When built
 * with shouldNavigate, and not stopped by a missing connection, it waits 1.5 s on the IO
 * scheduler. Then, on the main thread, it opens the main screen, the login screen or a connecting
 * message. Network updates that arrive while the session is unconnected switch the activity to its
 * connecting state.
 */
package com.pelsatix.messenger.view.splash;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.service.AppSettingService;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;

import io.reactivex.schedulers.Schedulers;

/**
 * 起動時に表示するスプラッシュ画面のフラグメント。
 */
public class SplashFragment extends BaseFragment {

    /**
     * Set only through newInstance; when false, the splash stays in place on every resume.
     */
    private boolean shouldNavigate;

    /**
     * Stays visible unless navigation goes ahead in onResume, which hides it.
     */
    private TextView offlineTextView;

    private AppSettingService showForcePasswordCreate() {
        return getService(AppSettingService.class);
    }

    @Override
    protected boolean isToolbarShown() {
        return false;
    }

    @Override
    protected boolean isMainScreenEnabled() {
        return false;
    }

    /**
     * Writes the default app setting record when there is none; the account is ready when one is
     * signed in on this device.
     */
    private boolean isAccountReady() {
        showForcePasswordCreate().ensureAppSetting();
        return getMainActivity().getAppPreferences().isLoggedIn();
    }

    /**
     * スプラッシュ画面が開いた直後に画面の遷移を行うか否かを指定して新しいフラグメントを作成します。
     */
    public static SplashFragment newInstance(boolean shouldNavigate) {
        SplashFragment fragment = new SplashFragment();
        fragment.shouldNavigate = shouldNavigate;
        return fragment;
    }

    /**
     * ネットワーク状態の変化を通知します。
     */
    @Override
    protected void onNetworkStatusUpdated(NetworkStatus networkStatus) {
        // Shows the connecting state only when the session is not connected and the network is not
        // reported as disconnected. Any NullPointerException, such as from a detached fragment
        // whose getActivity() returns null, is dropped.
        try {
            if (!getSession().isConnected()) {
                if (getNetworkState() != NetworkStatus.State.NETWORK_DISCONNECTED) {
                    ((MainActivity) getActivity()).showConnecting(true);
                    ((MainActivity) getActivity()).hideContent();
                }
            }
        } catch (NullPointerException e) {
            // suppress
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_splash, viewGroup, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.splashImage);
        offlineTextView = (TextView) rootView.findViewById(R.id.offlineText);

        // The animator is inflated as an AnimatorSet and targeted at the logo before it starts, so
        // the cast needs feed_in to define a set.
        AnimatorSet feedInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.feed_in);
        feedInAnimation.setTarget(imageView);

        feedInAnimation.start();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy() runs, so any use of keepCache there already sees true.
        keepCache = true;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added on each resume before the shouldNavigate and network checks, so they are in place
        // even when no navigation follows.
        getSession().addErrorCallback(this);
        getSession().addResultCallback(this);

        unregisterLoginListener();
        unregisterSessionListener();
        unregisterServiceListener();
        // Set up the toolbar.
        ((MainActivity) getActivity()).updateToolbar();

        // shouldNavigateがfalseの場合は復帰しても自動的に遷移しない。
        if (!shouldNavigate) {
            return;
        }

        // In case of there is no network, it shouldn't navigate automatically.
        if (!getSession().isConnected() && getNetworkState() == NetworkStatus.State.NETWORK_DISCONNECTED) {
            return;
        }

        // Hide the offline text.
        offlineTextView.setVisibility(View.GONE);

        // Sleeps 1500 ms off the main thread so the splash stays visible, and an interrupt only
        // cuts the wait short. Content is hidden right after subscribing, before the wait ends.
        DisposableManager.add(io.reactivex.Completable.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // Suppress
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        ((MainActivity) getActivity()).showConnecting(true);
                        // A logged-in user with a ready account goes to main and one without a
                        // ready account goes to login. Otherwise the connecting message is shown
                        // and no screen is opened.
                        if (((MainActivity) getActivity()).isLoggedIn()) {
                            // isAccountReady also writes the default app setting if none exists,
                            // and here that happens on the main thread.
                            if (isAccountReady()) {
                                ((MainActivity) getActivity()).openMain();
                            } else {
                                ((MainActivity) getActivity()).openLogin();
                            }
                        } else {
                            ((MainActivity) getActivity()).showMessage(getText(R.string.dialog_progress_message_connecting));
                        }
                    }
                }));

        ((MainActivity) getActivity()).hideContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set up the toolbar.
        ((MainActivity) getActivity()).updateToolbar();

        // Starts the session on each view creation, after the toolbar update and before the base
        // class's view setup; onResume then uses getSession() for its callbacks and connection
        // check.
        getSession().start();

        super.onViewCreated(view, savedInstanceState);
    }

}
