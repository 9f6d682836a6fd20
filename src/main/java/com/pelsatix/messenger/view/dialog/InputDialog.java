/*
 * Builds a dialog around a single text field, optionally set up for password entry, on the
 * MaterialDialog supplied by BaseDialog. The constructor inflates the field's layout and installs
 * it as the dialog's custom view with auto-dismiss turned off. As a result, button actions run
 * without closing the dialog, and the caller must close it with dismiss2. Labels are forwarded to
 * the dialog, and button actions go through DialogHelper.
 */
package com.pelsatix.messenger.view.dialog;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.helper.DialogHelper;

import kotlin.jvm.functions.Function1;

public class InputDialog extends BaseDialog {

    private TextInputLayout inputLayout;
    private EditText editText;

    public InputDialog(Activity activity, boolean isPassword) {
        super(activity);
        View view = getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        inputLayout = view.findViewById(R.id.textInput);
        editText = view.findViewById(R.id.text);

        if (isPassword) {
            // The password variation only takes effect when combined with TYPE_CLASS_TEXT, and it
            // masks the typed characters.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputLayout.setHint(activity.getString(R.string.hint_password));
            inputLayout.setEndIconVisible(true);
        } else {
            inputLayout.setEndIconVisible(false);
        }

        MaterialDialog dialog = getDialog();
        // Buttons no longer close the dialog on their own, so an action can leave it open after
        // reading the input. dismiss2 closes it.
        dialog.noAutoDismiss();
        DialogCustomViewExtKt.customView(dialog, null, view, false, false, true, true);
    }

    public void setTitle(int titleRes) {
        getDialog().message(titleRes, null, null);
    }

    public void setMessage(int messageRes) {
        getDialog().title(messageRes, (String) null);
    }

    /**
     * Exposed so callers can set hints or errors on the field directly.
     */
    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    public String getText() {
        // Reads the field at the moment of the call, so it returns whatever the user has typed so
        // far.
        return editText.getText().toString();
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

    public void setPositiveAction(Function1 action, int textRes) {
        DialogHelper.setOkButtonRes(getDialog(), action, textRes);
    }

    /**
     * Negative goes through the helper's cancel button.
     */
    public void setNegativeAction(Function1 action) {
        DialogHelper.setCancelButton(getDialog(), action);
    }

    public void setPositiveAction(Function1 action) {
        DialogHelper.setCancelButton(getDialog(), action);
    }

    @Override
    public void dismiss2() {
        // Because auto-dismiss is off, this is how the dialog gets closed after a button action.
        getDialog().dismiss();
    }

    public void setText(String text) {
        // Replaces the field's contents, for example to prefill a value before show.
        editText.setText(text);
    }
}
