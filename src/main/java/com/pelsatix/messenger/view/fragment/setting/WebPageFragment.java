/*
 * Displays the web page whose URL is passed in through the fragment arguments. newInstance stores
 * the URL under ARG_URL and onCreateView reads it back, so if the fragment is created without
 * those arguments, getArguments returns null there. The page renders with a default font size of
 * 12 and is forced dark when the system is in night mode and the WebView supports it. Once the
 * view exists the host's menu is disabled, which requires the host activity to be a MainActivity.
 */
package com.pelsatix.messenger.view.fragment.setting;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;

public final class WebPageFragment extends BaseFragment {

    private static final String ARG_URL = "url";

    private String url;

    public static WebPageFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);

        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_copyright, container, false);

        url = getArguments().getString(ARG_URL);

        // Masking uiMode keeps only the night bits, so only UI_MODE_NIGHT_YES triggers dark
        // rendering; NO or UNDEFINED leave the page's default look.
        int nightFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        WebView view_WebView = (WebView) view.findViewById(R.id.webView);
        view_WebView.getSettings().setDefaultFontSize(12);
        // Render the page dark while the system is in night mode
        if (nightFlags == Configuration.UI_MODE_NIGHT_YES && WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            WebSettingsCompat.setForceDark(view_WebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }
        view_WebView.loadUrl(url);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (ClickGuard.allowClick()) {
            if (item.getItemId() == android.R.id.home) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_copyright;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setMenuEnabled(false);
    }

}
