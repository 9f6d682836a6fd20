/*
 * Shows a text-only dialog on the MaterialDialog supplied by BaseDialog. Title, message, button
 * actions and cancelability are forwarded to it, with buttons wired through DialogHelper.
 * Auto-dismiss is turned off in the constructor, so tapping a button does not close the dialog,
 * and callers close it with dismiss2.
 */
package com.pelsatix.messenger.view.dialog;

import android.app.Activity;

import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.helper.DialogHelper;

import kotlin.jvm.functions.Function1;

public class MessageDialog extends BaseDialog {

    public MessageDialog(Activity activity) {
        super(activity);
        getDialog().noAutoDismiss();
    }

    public void setTitle(int titleRes) {
        getDialog().message(titleRes, null, null);
    }

    public void setMessage(int messageRes) {
        getDialog().title(messageRes, (String) null);
    }

    public void show() {
        getDialog().show();
    }

    public void setTitle(CharSequence title) {
        getDialog().message(null, title, null);
    }

    public void setMessage(CharSequence message) {
        getDialog().title(null, message.toString());
    }

    public void setPositiveAction(Function1 action) {
        DialogHelper.setCancelButton(getDialog(), action);
    }

    public void setNegativeAction(Function1 action) {
        DialogHelper.setOkButton(getDialog(), action);
    }

    public void setPositiveAction(Function1 action, int textRes) {
        DialogHelper.setCancelButtonRes(getDialog(), action, textRes);
    }

    public void setNegativeAction(Function1 action, int textRes) {
        DialogHelper.setOkButtonRes(getDialog(), action, textRes);
    }

    public void setCancelable(boolean cancelable) {
        // Controls whether a back press or an outside tap may close the dialog, apart from the
        // buttons.
        getDialog().cancelable(cancelable);
    }

    @Override
    public void dismiss2() {
        // Needed because noAutoDismiss keeps the buttons from closing the dialog.
        getDialog().dismiss();
    }
}
