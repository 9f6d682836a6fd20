/*
 * Shows a page's JavaScript alerts as themed dialogs on the owning WebPageFragment. It also keeps
 * the fullscreen video handling it inherits from that fragment's inner chrome client.
 */
package com.pelsatix.messenger.view.base;

import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.R;

class JsAlertChromeClient  extends WebPageFragment.FullscreenChromeClient {

    final WebPageFragment fragment;

    JsAlertChromeClient(WebPageFragment fragment) {
        // Qualifying super with the fragment binds the inherited inner class to it, so its
        // actionBar and activity fields come from this fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public boolean onJsAlert(
            final WebView view,
            final String url,
            final String message,
            final JsResult result) {
        fragment.progressDialog = new AlertDialog.Builder(fragment.getMainActivity(), R.style.ThemeDialogCustom)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
        fragment.progressDialog.setCanceledOnTouchOutside(false);
        fragment.progressDialog.show();
        // The alert is confirmed right away, so the page's script resumes without waiting for OK.
        result.confirm();
        return true;
    }
}
