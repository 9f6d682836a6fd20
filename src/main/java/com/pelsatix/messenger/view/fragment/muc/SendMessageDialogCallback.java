/*
 * Positive-button handler for the menu's POSTBACK_ARGUMENT dialog. It reads the untrimmed text
 * from the InputDialog in the fragment's progressView. If that text is non-empty, it sends it as
 * the postback argument through the same sendPostback call the POSTBACK case uses with the item's
 * region. The dialog is then dismissed and the keyboard hidden either way.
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

class SendMessageDialogCallback implements Function1<MaterialDialog, Unit> {
    final MenuItemSelectedListener listener;
    final Spinner spinner;
    /**
     * Captured when the dialog opens, because the listener resets the spinner to position 0 right
     * afterwards, so the spinner's selection no longer names this item.
     */
    final ContactCard selectedItem;

    SendMessageDialogCallback(MenuItemSelectedListener listener, Spinner spinner, ContactCard selectedItem) {
        this.listener = listener;
        this.spinner = spinner;
        this.selectedItem = selectedItem;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        String text = ((InputDialog) listener.fragment.progressView).getText();
        if (StringUtils.isNotEmpty(text)) {
            listener.fragment.sendPostback(listener.layout, spinner, selectedItem, text, listener.roomId);
        }
        listener.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(listener.fragment.getMainActivity());
        return null;
    }
}
