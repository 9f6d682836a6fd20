/*
 * Shows an information dialog built from either a string resource or a plain string, with a fixed
 * information title, on the single dialog that BaseDialog holds.
 */
package com.pelsatix.messenger.view;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.helper.DialogHelper;

public class InformationDialog extends BaseDialog {

    /**
     * Stays null until setCallback runs; only the resource-id form of showInformation reads it.
     */
    private kotlin.jvm.functions.Function1 callback;

    public InformationDialog(Activity activity) {
        super(activity);
    }

    public InformationDialog(Fragment fragment) {
        this(fragment.getActivity());
    }

    /**
     * setCallback must be called before this method for the callback to be attached, since the
     * value is read here. The dialog gets both an OK button carrying the callback and a dismissing
     * cancel button.
     */
    public void showInformation(int message) {
        MaterialDialog dialog = getDialog();
        dialog.noAutoDismiss();
        dialog.title(Integer.valueOf(R.string.dialog_title_information), (String) null);
        dialog.message(Integer.valueOf(message), null, null);

        DialogHelper.setOkButton(dialog, callback);
        DialogHelper.setCancelDismissButton(dialog);
        dialog.show();
    }

    /**
     * This form never reads the callback; it adds only an OK button that dismisses the dialog.
     */
    public void showInformation(String message) {
        MaterialDialog dialog = getDialog();
        dialog.noAutoDismiss();
        dialog.title(Integer.valueOf(R.string.dialog_title_information), (String) null);
        dialog.message(null, message, null);
        DialogHelper.setOkDismissButton(dialog);
        // Each call configures and shows the same dialog, so a second call shows the same dialog
        // with its settings applied again.
        dialog.show();
    }

    @Override
    public void dismiss2() {
        getDialog().dismiss();
    }

    public void setCallback(kotlin.jvm.functions.Function1 callback) {
        this.callback = callback;
    }
}
