/*
 * Shows one stored web page in a WebView fragment. newInstance packs the page's id, home url and
 * method from a FileInfo into the fragment's arguments. onCreateView reads these back, then asks
 * WebViewSettingService for the page's query parameters, cookies, body fields or headers by page
 * id, and loads the page. The fragment must be made through newInstance, since onCreateView reads
 * getArguments() without a null check.
 */
package com.pelsatix.messenger.view.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Account;
import com.pelsatix.messenger.dao.InHouseWebViewHeader;
import com.pelsatix.messenger.dao.FileInfo;
import com.pelsatix.messenger.dao.Friend;
import com.pelsatix.messenger.dao.InHouseWebViewBody;
import com.pelsatix.messenger.service.WebViewSettingService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One in-house web view page, as a tab of WebViewPagerFragment or opened from the portal. The
 * page's home url is loaded with the query parameters, cookies and headers stored for it; a POST
 * page sends its body parameters as a form instead (a WebView post carries no extra headers).
 */
public class TalkPageFactory extends Fragment {

    private static final String ARG_PAGE_ID = "pageId";

    private static final String ARG_URL = "url";

    private static final String ARG_METHOD = "method";

    /**
     * The stored method of a page that posts its body; every other value opens it with GET.
     */
    private static final int METHOD_POST = 1;

    public static TalkPageFactory newInstance(FileInfo page) {
        Bundle args = new Bundle();
        // The page id comes from getFileName, the url from getMimeType and the method from
        // getSize. onCreateView reads all three back by the keys above.
        args.putString(ARG_PAGE_ID, page.getFileName());
        args.putString(ARG_URL, page.getMimeType());
        args.putInt(ARG_METHOD, page.getSize());

        TalkPageFactory fragment = new TalkPageFactory();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webviewportal, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        // JavaScript is on. A plain WebViewClient keeps the links the page follows inside this
        // WebView instead of handing them to another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String pageId = getArguments().getString(ARG_PAGE_ID);
        WebViewSettingService settings = ((App) getActivity().getApplication()).getComponent()
                .getService(WebViewSettingService.class);

        Uri.Builder url = Uri.parse(getArguments().getString(ARG_URL)).buildUpon();
        // Each Friend gives one query parameter: the name from getRemark and the value from
        // getPhone. appendQueryParameter encodes both and adds a repeated name again rather than
        // replacing it.
        for (Friend param : settings.findMembers(pageId)) {
            url.appendQueryParameter(param.getRemark(), param.getPhone());
        }
        String pageUrl = url.build().toString();

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are set for the finished url, query included, each as getToken()=getPhone().
        for (Account cookie : settings.findGroups(pageId)) {
            cookieManager.setCookie(pageUrl, cookie.getToken() + "=" + cookie.getPhone());
        }

        if (getArguments().getInt(ARG_METHOD) == METHOD_POST) {
            // The Uri.Builder is used only for its encoded query. Fields a=1 and b="x y" give
            // "a=1&b=x%20y".
            Uri.Builder body = new Uri.Builder();
            for (InHouseWebViewBody field : settings.findRooms(pageId)) {
                body.appendQueryParameter(field.getEmail(), field.getAvatarUrl());
            }
            String form = body.build().getEncodedQuery();
            // With no body fields the encoded query is null, so an empty body is posted.
            webView.postUrl(pageUrl, form == null ? new byte[0] : form.getBytes(StandardCharsets.UTF_8));
        } else {
            Map<String, String> headers = new HashMap<>();
            // Header names come from getPushToken and values from getModel. A repeated name keeps
            // the last value, since HashMap replaces it.
            for (InHouseWebViewHeader header : settings.findContacts(pageId)) {
                headers.put(header.getPushToken(), header.getModel());
            }
            webView.loadUrl(pageUrl, headers);
        }
        return view;
    }
}
