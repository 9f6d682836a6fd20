/*
 * Wraps a MaterialDialog that asks for a broadcast group name, with a hint and a cancel button.
 * noAutoDismiss keeps it open when a button is pressed. The OK callback given to setCallback
 * therefore reads getInputText and closes it with dismiss2. Build it, set the callback, then call
 * show.
 */
package com.pelsatix.messenger.view.broadcast;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.helper.DialogHelper;

import kotlin.jvm.functions.Function1;

public final class BroadcastGroupAddDialog extends BaseDialog {

    public BroadcastGroupAddDialog(Fragment fragment) {
        this(fragment.getActivity());
    }

    public BroadcastGroupAddDialog(Activity activity) {
        super(activity);

        final MaterialDialog dialog = getDialog();
        // Without auto-dismiss, pressing a button does not close the dialog; it closes only
        // through an explicit dismiss.
        dialog.noAutoDismiss();
        dialog.title(Integer.valueOf(R.string.dialog_title_broadcast_group_add), (String) null);
        DialogHelper.setInputHintRes(dialog, R.string.hint_broadcast_group_name);
        DialogHelper.setCancelDismissButton(dialog);
    }

    /**
     * Must be set before show for the OK button to act; the callback receives the dialog through
     * Function1.
     */
    public void setCallback(Function1 callback) {
        DialogHelper.setOkButton(getDialog(), callback);
    }

    public String getInputText() {
        return DialogInputExtKt.getInputField(getDialog()).getText().toString();
    }

    @Override
    public void dismiss2() {
        getDialog().dismiss();
    }

    public void show() {
        getDialog().show();
    }
}
