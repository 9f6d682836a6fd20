/*
 * Clickable span holding an email address; a tap uses the Context given at construction to open a
 * mail composer addressed to it through IntentUtil.sendEmail.
 */
package com.pelsatix.messenger.util;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

public class EmailLinkSpan extends ClickableSpan {
    private final Context context;
    private final String email;

    public EmailLinkSpan(Context context, String email) {
        this.context = context;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public void onClick(View widget) {
        IntentUtil.sendEmail(context, getEmail());
    }
}
