/*
 * Wraps a MaterialDialog as a titled text-input dialog with cancel and OK buttons. The dialog
 * never closes by itself, so the confirm action decides when to close it through dismiss2.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.helper.DialogHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ExceptionWordDialog extends BaseDialog {

    public ExceptionWordDialog(Activity activity, int titleId) {
        super(activity);

        MaterialDialog dialog = getDialog();
        // Without this, pressing OK would close the dialog even when the caller rejects the input.
        dialog.noAutoDismiss();
        dialog.title(titleId, (String) null);
        DialogHelper.setCancelDismissButton(dialog);
    }

    public void setConfirmAction(Function1<MaterialDialog, Unit> action) {
        DialogHelper.setOkButton(getDialog(), action);
    }

    public String getInputText() {
        return DialogInputExtKt.getInputField(getDialog()).getText().toString();
    }

    public void showKeyboard() {
        DialogHelper.enableInput(getDialog());
    }

    public void show() {
        getDialog().show();
    }

    public void setInitialText(String text) {
        // Puts the given text into the input field; the edit flow calls it before show so the
        // dialog opens prefilled.
        DialogInputExtKt.input(getDialog(), null, null, text, null, 1, null, false, false, null);
    }

    @Override
    public void dismiss2() {
        getDialog().dismiss();
    }
}
