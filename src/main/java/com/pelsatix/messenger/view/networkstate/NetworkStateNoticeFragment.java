/*
 * Shows a coloured banner that describes the connection state, driven by status events from the
 * app's session manager. The fragment registers as a listener in onResume, and in onPause it
 * unregisters and hides the banner, so events are handled only while resumed. Each status maps to
 * a message and colour, or hides the banner once connected. The close area hides the banner by
 * hand until the next status arrives.
 */
package com.pelsatix.messenger.view.networkstate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.NetworkStatusListener;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.view.TalkHost;

/**
 * ネットワーク状態による note メッセージを表示するクラス。
 */
public class NetworkStateNoticeFragment extends Fragment implements NetworkStatusListener {

    /**
     * 未定義・未設定を意味する値。
     */
    private static final int NO_VALUE = -1;

    /**
     * ネットワーク状態の note メッセージを表示する {@link RelativeLayout}。
     */
    private android.widget.RelativeLayout noticeLayout;

    /**
     * ネットワーク状態を表わす文字列 {@link TextView}。
     */
    private android.widget.TextView messageText;

    /**
     * note メッセージが表示される {@link Animation}。
     */
    private Animation showAnimation;

    /**
     * note メッセージが非表示になる {@link Animation}。
     */
    private Animation hideAnimation;

    public static NetworkStateNoticeFragment newInstance() {
        NetworkStateNoticeFragment fragment = new NetworkStateNoticeFragment();
        return fragment;
    }

    private App getApp() {
        return (App) getActivity().getApplication();
    }

    /**
     * The notifier is the repository from the app component, reached through the activity's
     * application, so the fragment must be attached.
     */
    private SessionManager getNetworkStatusNotifier() {
        return getAppComponent().getRepository();
    }

    private TalkHost getAppComponent() {
        return getApp().getComponent();
    }

    /**
     * Note メッセージが表示されているか否か。
     *
     * @return Note メッセージが表示されて入れば <code>true</code> 。
     */
    private boolean isNoticeVisible() {
        return noticeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * note メッセージを表示する。
     */
    private void showNotice() {
        // The show animation runs only on a change from hidden to visible. Repeated non-connected
        // statuses just update the text and colour.
        if (!isNoticeVisible()) {
            noticeLayout.startAnimation(showAnimation);
            noticeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ネットワーク状態に応じて note メッセージを更新する。
     *
     * @param status ネットワーク状態
     */
    private void updateNetworkStatus(NetworkStatus status) {
        // Both values start at NO_VALUE, and app resource IDs are greater than it, so the check
        // below passes only when a case set both. For SERVER_CONNECTING, the connecting string and
        // transparent green are applied and the banner is shown. SERVER_CONNECTED hides the banner
        // and leaves both at NO_VALUE, as does any state not listed.
        int networkState = NO_VALUE;
        int noticeColor = NO_VALUE;
        switch (status.getState()) {
            case NETWORK_DISCONNECTED:
                networkState = R.string.network_state_network_disconnected;
                noticeColor = R.color.transparent_red;
                break;
            case SERVER_DISCONNECTED:
                networkState = R.string.network_state_server_disconnected;
                noticeColor = R.color.transparent_orange;
                break;
            case SERVER_CONNECTING:
                networkState = R.string.network_state_server_connecting;
                noticeColor = R.color.transparent_green;
                break;
            case SERVER_CONNECTED:
                hideNotice(true);
                break;
        }
        if ((NO_VALUE < networkState) && (NO_VALUE < noticeColor)) {
            setNoticeStyle(networkState, noticeColor);
            showNotice();
        }
    }

    /**
     * ネットワーク状態を表わす note メッセージを隠す。
     *
     * @param movement 隠蔽メッセージをアニメーションさせるか否か
     */
    private void hideNotice(boolean movement) {
        // Nothing happens when the banner is already hidden, so the hide animation is not
        // replayed.
        if (isNoticeVisible()) {
            if (movement) {
                noticeLayout.startAnimation(hideAnimation);
            }
            // Visibility becomes GONE right after the animation starts, so the layout space is
            // released at once.
            noticeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both animations are loaded once and reused for every show and hide.
        showAnimation = android.view.animation.AnimationUtils.loadAnimation(getActivity(), R.anim.show_network_state_notice);
        hideAnimation = android.view.animation.AnimationUtils.loadAnimation(getActivity(), R.anim.hide_network_state_notice);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_state_notice, container, false);
        RelativeLayout closeButtonArea = (RelativeLayout) view.findViewById(R.id.networkStateNoticeCloseButtonArea);
        noticeLayout = (RelativeLayout) view.findViewById(R.id.networkStateNotice);
        messageText = (TextView) view.findViewById(R.id.networkStateNoticeText);

        // The banner starts hidden, without animation, whatever the layout declares.
        hideNotice(false);

        closeButtonArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideNotice(true);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering before hiding means no status can show the banner again after it is hidden
        // here.
        getNetworkStatusNotifier().removeNetworkStatusListener(this);

        hideNotice(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getNetworkStatusNotifier().addNetworkStatusListener(this);
    }

    @Override
    public void onNetworkStatusChanged(NetworkStatus status) {
        updateNetworkStatus(status);
    }

    /**
     * note メッセージの表示テキストと色。
     *
     * @param networkState 表示する文字列のリソース ID。
     * @param noticeColor 表示する色のリソース ID。
     */
    private void setNoticeStyle(int networkState, int noticeColor) {
        // getString and getContext need an attached fragment, so a status that arrives while
        // detached is ignored.
        if (isAdded()) {
            messageText.setText(getString(networkState));
            noticeLayout.setBackgroundColor(getContext().getColor(noticeColor));
        }
    }
}
