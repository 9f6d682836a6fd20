/*
 * A clickable text span that keeps a link string and, when tapped and ClickGuard.allowClick()
 * returns true, passes that string to the OnLinkClickListener that constructed it.
 */
package com.pelsatix.messenger.util;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelsatix.messenger.view.helper.ClickGuard;

public class PinStateChecker extends ClickableSpan {

    private final String url;

    private OnLinkClickListener listener;

    public PinStateChecker(Context context, String text) {
        // The Context must implement OnLinkClickListener, or this cast throws ClassCastException
        // when the span is built.
        this.listener = (OnLinkClickListener)context;
        this.url = text;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.allowClick()) {
            listener.onLinkClicked(getUrl());
        }

    }

    public interface OnLinkClickListener {
        void onLinkClicked(String url);
    }

}
