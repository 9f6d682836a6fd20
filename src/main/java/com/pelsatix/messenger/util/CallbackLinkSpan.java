/*
 * Clickable text span that, on a tap ClickGuard.allowClick() accepts, hands its stored text to the
 * hosting Context, which acts as the listener.
 */
package com.pelsatix.messenger.util;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelsatix.messenger.view.helper.ClickGuard;

public class CallbackLinkSpan extends ClickableSpan {
    private LinkClickListener listener;
    private final String text;

    public CallbackLinkSpan(Context context, String text) {
        // The Context must implement LinkClickListener, or this cast throws ClassCastException.
        this.listener = (LinkClickListener)context;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void onClick(View widget) {
        if (ClickGuard.allowClick()) { listener.onLinkClick(getText()); }
    }

    public interface LinkClickListener {
        void onLinkClick(String text);
    }
}
