/*
 * Positive-button handler for the menu's PASSWORD dialog. It trims the entered text and, if
 * anything remains, posts it back with the captured item, layout, spinner and room id. Empty input
 * sends nothing. The dialog is dismissed and the keyboard hidden in every case.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class SendPasswordDialogCallback implements Function1<MaterialDialog, Unit> {
    final MenuItemSelectedListener listener;
    final Spinner spinner;
    /**
     * Held here because MenuItemSelectedListener sets the spinner back to position 0 as soon as
     * the dialog is shown.
     */
    final ContactCard selectedItem;

    SendPasswordDialogCallback(MenuItemSelectedListener listener, Spinner spinner, ContactCard selectedItem) {
        this.listener = listener;
        this.spinner = spinner;
        this.selectedItem = selectedItem;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        // Trimmed before the emptiness check, unlike SendMessageDialogCallback.
        String text = StringUtils.trim(((InputDialog) listener.fragment.progressView).getText());
        if (StringUtils.isNotEmpty(text)) {
            listener.fragment.sendPostback(listener.layout, spinner, selectedItem, text, listener.roomId);
        }
        listener.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(listener.fragment.getMainActivity());
        return null;
    }
}
