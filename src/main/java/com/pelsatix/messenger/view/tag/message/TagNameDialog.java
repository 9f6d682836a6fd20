/*
 * Single-input dialog for entering a tag name when adding or renaming. Its buttons do not close it
 * on their own, so the positive action set by the caller decides when to dismiss, reading the
 * typed text through getInputText. The constructor sets the title and a cancel button.
 */
package com.pelsatix.messenger.view.tag.message;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.helper.DialogHelper;

import kotlin.jvm.functions.Function1;

public final class TagNameDialog extends BaseDialog {

    private String hint;

    public TagNameDialog(Fragment fragment, int titleResId, String hint) {
        this(fragment.getActivity(), titleResId, hint);
    }

    public TagNameDialog(Activity activity, int titleResId, String hint) {
        super(activity);
        this.hint = hint;
        MaterialDialog dialog = getDialog();
        dialog.noAutoDismiss();
        // The title comes from the resource id; the null text argument leaves the title to that
        // resource.
        dialog.title(Integer.valueOf(titleResId), (String) null);
        DialogHelper.setCancelDismissButton(dialog);
    }

    public void showMessage(String message) {
        DialogHelper.setInputHint(getDialog(), message);
    }

    public void setPositiveAction(Function1 onClicked) {
        DialogHelper.setOkButton(getDialog(), onClicked);
    }

    public String getInputText() {
        // Reads the input field's current text untrimmed; callers trim it themselves.
        return DialogInputExtKt.getInputField(getDialog()).getText().toString();
    }

    public void showTagNameHint() {
        DialogHelper.setInputHintRes(getDialog(), R.string.hint_tag_name);
    }

    public void show() {
        getDialog().show();
    }
}
