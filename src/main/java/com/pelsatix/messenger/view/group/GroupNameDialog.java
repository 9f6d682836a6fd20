/*
 * Builds a MaterialDialog with a title, a text input and a cancel button, and checks the entered
 * group name. The name is compared with the one being edited and with the names the contact
 * service already finds. The dialog never dismisses itself. Callers attach an OK callback with
 * setInputCallback, call validateName inside it, and call dismiss2 only when validateName returns
 * null.
 */
package com.pelsatix.messenger.view.group;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.service.ContactService;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.helper.DialogHelper;

import kotlin.jvm.functions.Function1;

public final class GroupNameDialog extends BaseDialog {

    private String originalName;

    /**
     * Takes the activity from the fragment; name is the current group name when renaming, or null
     * when adding.
     */
    public GroupNameDialog(Fragment fragment, int titleId, String name) {
        this(fragment.getActivity(), titleId, name);
    }

    /**
     * A name counts as free only when the contact service finds no contact under it.
     */
    private boolean isNameAvailable(String name) {
        return getGroupService().getContactByName(name) == null;
    }

    private ContactService getGroupService() {
        return getService(ContactService.class);
    }


    public void setInputCallback(Function1 callback) {
        DialogHelper.setOkButton(getDialog(), callback);
    }

    /**
     * Returns a localized message, or null when the name is valid. The trimmed name is checked
     * first for emptiness, then for equality with originalName, then by a service lookup. For
     * example, with original "Team", input " Team " gives the same-name message.
     */
    public String validateName() {
        String name = getInputText();

        if (name != null) {
            name = StringUtils.trim(name);
        }

        int messageId = 0;

        if (StringUtils.isEmpty(name)) {
            messageId = R.string.message_name_required;
        } else if (StringUtils.isNotEmpty(originalName) && originalName.equals(name)) {
            messageId = R.string.message_group_name_same;
        } else if (!name.equals(originalName) && !isNameAvailable(name)) {
            messageId = R.string.message_group_name_duplicate;
        }

        if (messageId > 0) {
            return getActivity().getString(messageId);
        }

        return null;
    }

    public String getInputText() {
        MaterialDialog dialog = getDialog();
        return DialogInputExtKt.getInputField(dialog).getText().toString();
    }

    public void showNameHint() {
        MaterialDialog dialog = getDialog();
        DialogHelper.setInputHintRes(dialog, R.string.hint_group_name);
    }

    public void showError(String error) {
        MaterialDialog dialog = getDialog();
        DialogHelper.setInputHint(dialog, error);
    }

    public void showDialog() {
        MaterialDialog dialog = getDialog();
        dialog.show();
    }

    @Override
    public void dismiss2() {
        MaterialDialog dialog = getDialog();
        dialog.dismiss();
    }

    protected GroupNameDialog(Activity activity, int titleId, String name) {
        super(activity);

        originalName = name;

        MaterialDialog dialog = getDialog();
        // Keeps the dialog open after button presses, so a failed validation can leave it on
        // screen.
        dialog.noAutoDismiss();
        dialog.title(titleId, null);

        DialogHelper.setCancelDismissButton(dialog);

    }
}
