/*
 * Handles the send button of the password dialog opened from the talk menu: it reads the typed
 * text from the fragment's InputDialog, posts it back with the chosen menu entry when it is
 * non-empty, then closes the dialog and hides the keyboard.
 */
package com.pelsatix.messenger.view.chat;

import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PasswordConfirmAction implements Function1<MaterialDialog, Unit> {

    final TalkMenuItemSelectListener listener;

    final Spinner spinner;

    final ContactCard selectedItem;

    PasswordConfirmAction(TalkMenuItemSelectListener listener, Spinner spinner, ContactCard selectedItem) {
        this.listener = listener;
        this.spinner = spinner;
        this.selectedItem = selectedItem;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        // This is an InputDialog because the PASSWORD menu branch stored one in progressView
        // before showing it.
        InputDialog inputDialog = (InputDialog) listener.talkFragment.progressView;
        // The text is not trimmed, so spaces count as input; empty text skips the postback, but
        // the dialog still closes.
        String inputText = inputDialog.getText();

        if (StringUtils.isNotEmpty(inputText)) {
            listener.talkFragment.sendPostbackAsync(
                    listener.layout,
                    spinner,
                    selectedItem,
                    inputText,
                    listener.mediaId
            );
        }

        listener.talkFragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(listener.talkFragment.getMainActivity());
        return null;
    }
}
