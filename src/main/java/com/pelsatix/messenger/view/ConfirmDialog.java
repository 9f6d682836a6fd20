package com.pelsatix.messenger.view;

import android.app.Activity;
import android.text.Spannable;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.helper.DialogHelper;

/**
 * Yes/no confirmation dialog. Every constructor ends by choosing the dismiss button: a cancel
 * button when showCloseButton is true, an OK button otherwise.
 */
public class ConfirmDialog extends BaseDialog {

    public ConfirmDialog(Activity activity, int messageResId) {
        this(activity, messageResId, true);
    }

    public ConfirmDialog(Fragment fragment, int messageResId) {
        // The fragment must be attached so getActivity returns its host activity.
        this(fragment.getActivity(), messageResId, true);
    }

    public ConfirmDialog(Activity activity, int messageResId, boolean showCloseButton) {
        super(activity);
        MaterialDialog dialog = getDialog();
        dialog.noAutoDismiss();
        dialog.cancelable(false);
        // Resource-id constructors take the title and message from string resources. CharSequence
        // constructors take the message as given.
        dialog.title(Integer.valueOf(R.string.dialog_title_confirmation), (String) null);
        dialog.message(Integer.valueOf(messageResId), null, null);

        if (showCloseButton) {
            DialogHelper.setCancelDismissButton(dialog);
        } else {
            DialogHelper.setOkDismissButton(dialog);
        }
    }

    public ConfirmDialog(Fragment fragment, int messageResId, boolean showCloseButton) {
        this(fragment.getActivity(), messageResId, showCloseButton);
    }

    public ConfirmDialog(Activity activity, CharSequence message) {
        this(activity, message, true);
    }

    public ConfirmDialog(Fragment fragment, CharSequence message) {
        this(fragment.getActivity(), message, true);
    }

    public ConfirmDialog(Activity activity, Spannable title, int messageResId, boolean showCloseButton) {
        super(activity);
        MaterialDialog dialog = getDialog();
        dialog.noAutoDismiss();
        dialog.cancelable(false);
        // toString drops any spans, so the title shows as plain text.
        dialog.title(null, title.toString());
        dialog.message(Integer.valueOf(messageResId), null, null);

        if (showCloseButton) {
            DialogHelper.setCancelDismissButton(dialog);
        } else {
            DialogHelper.setOkDismissButton(dialog);
        }
    }

    public ConfirmDialog(Activity activity, CharSequence message, boolean showCloseButton) {
        super(activity);
        MaterialDialog dialog = getDialog();
        dialog.noAutoDismiss();
        dialog.cancelable(false);
        // The message is passed as a CharSequence, so styling in it is handed to the dialog as is.
        dialog.message(null, message, null);
        if (showCloseButton) {
            DialogHelper.setCancelDismissButton(dialog);
        } else {
            DialogHelper.setOkDismissButton(dialog);
        }
    }

    public ConfirmDialog(Fragment fragment, CharSequence message, boolean showCloseButton) {
        this(fragment.getActivity(), message, showCloseButton);
    }

    public ConfirmDialog(Activity activity, Spannable title, CharSequence message, boolean showCloseButton) {
        super(activity);
        MaterialDialog dialog = getDialog();
        dialog.noAutoDismiss();
        dialog.cancelable(false);
        dialog.title(null, title.toString());
        dialog.message(null, message, null);

        if (showCloseButton) {
            DialogHelper.setCancelDismissButton(dialog);
        } else {
            DialogHelper.setOkDismissButton(dialog);
        }
    }

    public void setPositiveListener(kotlin.jvm.functions.Function1 onSelected) {
        DialogHelper.setOkButton(getDialog(), onSelected);
    }

    public void setNegativeListener(kotlin.jvm.functions.Function1 onSelected) {
        DialogHelper.setOkButton(getDialog(), onSelected);
    }

    /**
     * The label argument is a string resource id for the button text.
     */
    public void setPositiveListener(kotlin.jvm.functions.Function1 onSelected, int buttonLabelResourceId) {
        DialogHelper.setOkButtonRes(getDialog(), onSelected, buttonLabelResourceId);
    }

    public void setNegativeListener(kotlin.jvm.functions.Function1 onSelected, int buttonLabelResourceId) {
        DialogHelper.setOkButtonRes(getDialog(), onSelected, buttonLabelResourceId);
    }

    public void show2() {
        getDialog().show();
    }

    @Override
    public void dismiss2() {
        getDialog().dismiss();
    }
}
