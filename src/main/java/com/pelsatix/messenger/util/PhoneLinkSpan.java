/*
 * Clickable span holding a phone number; a tap calls IntentUtil.dialPhone to open the dialer
 * prefilled with it, which shows a toast if no dialer exists.
 */
package com.pelsatix.messenger.util;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

public class PhoneLinkSpan extends ClickableSpan {
    private final Context context;
    private final String phoneNumber;

    public PhoneLinkSpan(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void onClick(View widget) {
        IntentUtil.dialPhone(context, getPhoneNumber());
    }
}
