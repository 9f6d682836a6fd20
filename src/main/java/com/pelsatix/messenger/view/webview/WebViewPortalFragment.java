/*
 * Hosts a JavaScript-enabled WebView that loads the URL passed to newInstance and exchanges data
 * with the page in both directions. Bundled assets and resources are served through a
 * WebViewAssetLoader. Each time a page finishes loading, the page list is sent as JSON to
 * window.check, and the banner and one icon per page are fetched through the security service and
 * pushed as Base64 to window.setBanner and window.setIcon, with an empty string on failure.
 * JavaScript alert and confirm calls are shown as app dialogs, and the page can call
 * android.showPage to open a TalkPageFactory fragment for a listed page.
 */
package com.pelsatix.messenger.view.webview;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebViewAssetLoader;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.FileInfo;
import com.pelsatix.messenger.dao.Token;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class WebViewPortalFragment extends BaseFragment {

    private static final String ARG_URL = "url";

    private static final TaggedLogger LOG = TaggedLogger.forClass(WebViewPortalFragment.class);

    private WebView webView;

    private List<FileInfo> pages;

    /**
     * JSON array built once in onCreateView from pages and reused on every page load.
     */
    private String pagesJson;

    private Token pageDao;

    /**
     * Last banner sent to the page as Base64, or an empty string after a failed fetch.
     */
    private String bannerData;

    /**
     * Loads on the io scheduler and calls back into the page on the main thread, where WebView
     * calls are made; pageId tells the script which entry the icon belongs to.
     */
    private void loadIcon(String iconUrl, String pageId) {
        DisposableManager.add(Single.fromCallable(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return getSecurityService().loadResource(iconUrl);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<byte[]>() {
                    @Override
                    public void onSuccess(byte[] iconData) {
                        // NO_WRAP keeps the Base64 on one line, and its alphabet has no quote
                        // characters, so it fits inside the single-quoted JavaScript literal.
                        String b64 = Base64.encodeToString(iconData, Base64.NO_WRAP);
                        // JSONObject.quote turns the id into a double-quoted, escaped literal, so
                        // an id such as ab"c reaches the script as "ab\"c".
                        webView.loadUrl("javascript:window.setIcon('" + b64 + "'," + JSONObject.quote(pageId) + ")");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Failed to get icon.", e);
                        webView.loadUrl("javascript:window.setIcon(''," + JSONObject.quote(pageId) + ")");
                    }
                }));
    }

    public static WebViewPortalFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);

        WebViewPortalFragment fragment = new WebViewPortalFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void loadBanner(String url) {
        DisposableManager.add(Single.fromCallable(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return getSecurityService().loadResource(url);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<byte[]>() {
                    @Override
                    public void onSuccess(byte[] iconData) {
                        bannerData  = Base64.encodeToString(iconData, Base64.NO_WRAP);
                        webView.loadUrl("javascript:window.setBanner('" + bannerData + "')");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An empty string tells the page there is no banner, rather than leaving
                        // it without a call.
                        bannerData = "";
                        LOG.error("Failed to get banner.", e);
                        webView.loadUrl("javascript:window.setBanner('" + bannerData + "')");
                    }
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // These fields must be set before loadUrl below, because onPageFinished reads them.
        pages = getTransportService().getStatusList();
        pageDao = getTransportService().getLatestSetting();
        pagesJson = buildPagesJson(pages);

        View view = inflater.inflate(R.layout.fragment_webviewportal, container, false);
        String url = getArguments().getString(ARG_URL);

        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setDefaultFontSize(12);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes JsBridge's annotated methods to page script as window.android.
        webView.addJavascriptInterface(new JsBridge(), "android");

        // Serves bundled assets and resources to the page
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(getContext()))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(getContext()))
                .build();

        // Runs after every finished navigation, so each load re-sends the list and fetches the
        // banner and all icons again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The JSON is quoted once more, so window.check receives it as a string and not as
                // an object literal.
                webView.loadUrl("javascript:window.check(" + JSONObject.quote(pagesJson) + ")");
                loadBanner(pageDao.getValue());
                for (FileInfo info : pages) {
                    loadIcon(info.getChecksum(), info.getFileName());
                }

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests outside the /assets/ and /res/ paths get null back from the loader, and
                // the WebView then loads them normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true means the WebView shows no dialog of its own.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Custom AlertDialog
                progressDialog = new AlertDialog.Builder(getMainActivity(), R.style.ThemeDialogCustom)
                        .setMessage(message).setPositiveButton("OK", null).create();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // The result is confirmed at once, so the script continues without waiting for the
                // user to press OK.
                result.confirm();
                return true;
            }

            // The script's confirm() waits until the result is settled by one of the two listeners
            // below.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                progressView = new ConfirmDialog(getActivity(), message);

                ((ConfirmDialog) progressView).setPositiveListener(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        progressView.dismiss2();
                        // The script's confirm() returns true.
                        result.confirm();
                        return null;
                    }
                });

                ((ConfirmDialog) progressView).setCancelListener(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        progressView.dismiss2();
                        // The script's confirm() returns false.
                        result.cancel();
                        return null;
                    }
                });
                ((ConfirmDialog) progressView).show2();
                return true;
            }
        });

        webView.loadUrl(url);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the guard rejects the click, home is passed to super.onOptionsItemSelected instead
        // of popping the back stack.
        if (ClickGuard.allowClick()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_webview;
    }

    @Override
    protected boolean isMenuLocked() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Requires the host activity to be a MainActivity.
        activity.setMenuEnabled(false);
    }

    private class JsBridge {

        @JavascriptInterface
        public void showPage(String pageId) {
            // The first page whose file name equals the id is opened; an unknown id does nothing.
            for (FileInfo info : pages) {
                if (info.getFileName().equals(pageId)) {
                    TalkPageFactory factory = TalkPageFactory.newInstance(info);
                    ((MainActivity) getActivity()).showFragment(factory);
                    break;
                }
            }
        }
    }

    /**
     * With pages (a, Home) and (b, News) the result is
     * [{"linkPageId":"a","title":"Home"},{"linkPageId":"b","title":"News"}]; an empty list gives
     * [].
     */
    private String buildPagesJson(List<FileInfo> pages) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (FileInfo info : pages) {
            sb.append("{\"linkPageId\":")
                    .append(JSONObject.quote(info.getFileName()))
                    .append(",")
                    .append("\"title\":")
                    .append(JSONObject.quote(info.getPath()))
                    .append("},");
        }
        // Drop the trailing comma
        if (!pages.isEmpty()) {
            // Skipped for an empty list, where the only character is the opening bracket.
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        return sb.toString();
    }
}
