/*
 * Shows a web page in a WebView, taking its URL and Referer header from the current entry of
 * LomService. An optional media code is appended to that URL with "&". Fullscreen video is moved
 * into a separate container view, with the screen forced to landscape and the action bar hidden;
 * Back first leaves fullscreen, then goes back in the page history. All chrome clients share the
 * fragment's customView, customViewCallback and customViewContainer fields. On each resume, and
 * when the network reports SERVER_CONNECTING, the LOM setting is fetched in the background; any
 * failure replaces this screen with the talk list and shows a toast.
 */
package com.pelsatix.messenger.view.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.dao.Member;
import com.pelsatix.messenger.rest.RestTimeoutException;
import com.pelsatix.messenger.service.LomService;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class WebPageFragment extends BaseFragment {

    private static final String MEDIA_CODE_ARG = "mediacode";

    private static final TaggedLogger LOG = TaggedLogger.forClass(WebPageFragment.class);

    private WebView webView;

    /**
     * actionBar and activity are evaluated once, when an instance is constructed, so later changes
     * to either are not seen by that instance.
     */
    class FullscreenChromeClient extends WebChromeClient {

        ActionBar actionBar = getActionBar();

        Activity activity = getMainActivity();

        @Override



        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time; a second request is refused by calling its
            // callback at once, which ends that request's fullscreen.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // onHideCustomView undoes these two steps, but it sets portrait rather than the
            // orientation that was in effect before.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            actionBar.hide();

            view.setLayoutParams(new FrameLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
            customView = view;
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.setBackgroundColor(Color.BLACK);
            customViewContainer.bringToFront();
            // The WebView is hidden while the black container shows the custom view on top.
            webView.setVisibility(View.GONE);
            customViewContainer.addView(customView);
        }


        @Override
        public void onHideCustomView() {
            // The custom view is removed from the container before the field is cleared, so the
            // back-key check on customView sees the fullscreen as ended.
            super.onHideCustomView();
            customViewContainer.removeView(customView);
            customView = null;
            // The callback is taken and cleared before it is invoked, so a second hide call finds
            // it null and does not invoke it again.
            CustomViewCallback callback = customViewCallback;
            customViewCallback = null;
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            customViewContainer.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            actionBar.show();
        }
    }

    /**
     * Separate from the chrome client set on the WebView, but it works on the same fragment
     * fields, so the back key can end a fullscreen started through that other client.
     */
    private FullscreenChromeClient fullscreenClient;
    private FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Set only on a fresh load: getName gives the page URL and getStatus gives the Referer header
     * value.
     */
    private Member urlProvider;

    private String mediaCode;

    /**
     * Sent with every loadUrl call here; the Referer entry is put only when the page is loaded
     * fresh.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    /**
     * Set in onSaveInstanceState. When it is non-null, onCreateView restores the WebView history
     * instead of loading the URL again.
     */
    private Bundle savedState;

    private LomService getLomService() {
        return getService(LomService.class);
    }

    private void showFallback() {
        showFragment(TalkListFragment.newInstance());
    }

    /**
     * mediaCode may be null, in which case the URL is loaded unchanged.
     */
    public static WebPageFragment newInstance(String mediaCode) {
        Bundle args = new Bundle();
        args.putString(MEDIA_CODE_ARG, mediaCode);
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means only the items inflated from R.menu.lom are shown.
        menu.clear();
        inflater.inflate(R.menu.lom, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mediaCode = getArguments().getString(MEDIA_CODE_ARG);

        View view = inflater.inflate(R.layout.fragment_lom, container, false);

        this.customViewContainer = view.findViewById(R.id.customView_frame);
        this.fullscreenClient = new FullscreenChromeClient();

        webView = view.findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        String versionName;
        // If the package info is not found, the user agent becomes "LMapp/ (lmA)" with an empty
        // version.
        try {
            versionName = SystemServices.getPackageInfo2(getContext()).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            LOG.error("Client version name was not found", exception);
            versionName = "";
        }
        webView.getSettings().setUserAgentString("LMapp/" + versionName + " (lmA)");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // The history saved in savedState wins over a fresh load, so the service is not asked for
        // the current entry on that path.
        if (savedState != null) {
            webView.restoreState(savedState);
        } else {
            urlProvider = getLomService().getCurrentLom();
            extraHeaders.put("Referer", urlProvider.getStatus());
            String url = urlProvider.getName();
            if (mediaCode != null) {
                // The code is appended with "&" only, and no "?" is added; for example, a URL
                // ending in "?id=1" with code "abc" becomes "...?id=1&abc".
                url = url + "&" + mediaCode;
            }
            webView.loadUrl(url, extraHeaders);
        }
        // デフォルトのフォントサイズ
        webView.getSettings().setDefaultFontSize(12);
        // JSを許可
        webView.getSettings().setJavaScriptEnabled(true);
        // JSのAlertに対応
        webView.setWebChromeClient(new JsAlertChromeClient(this));

        //Webviewの戻るボタンにフックを掛ける
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Back is consumed, and only when fullscreen can be left or
                // there is page history. Otherwise false is returned and Back reaches the
                // activity; every key-down event also returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (customView != null) {
                            fullscreenClient.onHideCustomView();
                            return true;
                        } else if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.lom_home:
                // The home item reloads the base URL with the same headers, but without the media
                // code.
                webView.loadUrl(urlProvider.getName(), extraHeaders);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isMenuLocked() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView together with the fragment; onResume resumes it.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

        // Runs fetchLomSetting on an io thread and delivers its result on the main thread. The
        // subscription is registered with DisposableManager.
        DisposableManager.add(
            Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    getLomService().fetchLomSetting(getLoginId());
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(
                new ErrorHandlingObserver() {

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The fallback screen is shown before the toast. A disconnect or timeout
                        // gets the offline message; any other error gets the generic one.
                        showFallback();
                        if (throwable instanceof NetworkDisconnectedException || throwable instanceof RestTimeoutException) {
                            ToastUtils.show(getMainActivity(), R.string.description_offline_mode_district);
                        } else {
                            ToastUtils.show(getContext(), R.string.toast_error_lom_disable);
                        }
                    }
                }
            )
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history is written into outState, and the same Bundle is kept in savedState
        // for the next onCreateView of this instance.
        webView.saveState(outState);
        savedState = outState;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The activity's menu is disabled while this page is shown.
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setMenuEnabled(false);
    }

    @Override
    protected void onNetworkStatusUpdated(NetworkStatus status) {
        // Only SERVER_CONNECTING triggers a refetch; every other state is ignored.
        switch (status.getState()) {
            case SERVER_CONNECTING:
                // As in onResume, the fetch runs in the action. Unlike onResume, any
                // error shows only the generic toast.
                DisposableManager.add(
                        Completable.fromAction(new Action() {
                            @Override
                            public void run() throws Exception {
                                getLomService().fetchLomSetting(getLoginId());
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(
                                new ErrorHandlingObserver() {

                                    @Override
                                    public void onComplete() {
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        showFallback();
                                        ToastUtils.show(getContext(), R.string.toast_error_lom_disable);
                                    }
                                }
                        )
                );

                break;
        }
    }

    /**
     * Replaces this fragment through MainActivity rather than adding it to the stack.
     */
    private void showFragment(Fragment fragment) {
        ((MainActivity)getActivity()).replaceFragment(fragment);
    }

    @Override
    protected int getSubtitleResId() { return R.string.title_lom; }
}
