/*
 * Shows an information dialog whose message is a string resource formatted with the remaining day
 * count. The given activity supplies both the string and the dialog.
 */
package com.pelsatix.messenger.view.helper;

import android.app.Activity;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.InformationDialog;

public final class PasswordExpiredDialogs {

    private PasswordExpiredDialogs() {

    }

    public static void showPasswordExpired(Activity context, int remainingDays) {
        String message = context.getString(R.string.dialog_message_password_expired, remainingDays);

        new InformationDialog(context).showInformation(message);
    }
}
