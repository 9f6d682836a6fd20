/*
 * Positive-button callback for the PASSWORD input dialog opened by ActionClickHandler. It reads
 * the entered text from the InputDialog in the fragment's progressView and, if the text is not
 * empty, sends it as a postback with the card's layout, contact and media id. The dialog is
 * dismissed and the keyboard hidden whether or not anything was sent.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PasswordDialogConfirm implements Function1<MaterialDialog, Unit> {
    final ActionClickHandler handler;

    PasswordDialogConfirm(ActionClickHandler handler){ this.handler = handler; }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        // Unlike PositiveDialogCallback, the text is used as typed, without trimming.
        String result = ((InputDialog) handler.fragment.progressView).getText();
        if (StringUtils.isNotEmpty(result)) {
            handler.fragment.sendPostbackAsync(handler.layout, null, handler.contact,
                    result, handler.mediaId);
        }
        handler.fragment.progressView.dismiss2();
        // Hide the keyboard
        KeyboardUtils.hideKeyboard(handler.fragment.getMainActivity());
        return null;
    }
}
