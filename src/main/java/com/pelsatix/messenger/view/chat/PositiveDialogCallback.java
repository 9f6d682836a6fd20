/*
 * Positive-button callback for the POSTBACK_ARGUMENT input dialog opened by ActionClickHandler. It
 * trims the text from the InputDialog in the fragment's progressView and, if the result is not
 * empty, sends it as a postback with the card's layout, contact and media id. The dialog is
 * dismissed and the keyboard hidden whether or not a postback was sent.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PositiveDialogCallback implements Function1<MaterialDialog, Unit> {
    final ActionClickHandler handler;

    PositiveDialogCallback(ActionClickHandler handler){ this.handler = handler; }
    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        // Input that trims to nothing is not sent.
        String result = StringUtils.trim(((InputDialog) handler.fragment.progressView).getText());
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
