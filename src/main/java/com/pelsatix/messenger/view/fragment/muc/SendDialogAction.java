package com.pelsatix.messenger.view.fragment.muc;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Reads the text typed into the InputDialog and sends it as a postback for the menu item, then
 * closes the dialog and hides the keyboard.
 */
class SendDialogAction implements Function1<MaterialDialog, Unit> {

    final MucMenuActionListener menuListener;

    SendDialogAction(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        // The text is not trimmed. "  " is not empty, so it is sent as is, whereas
        // SendWithTextAction would drop it.
        String value = ((InputDialog) menuListener.fragment.progressView).getText();
        if (StringUtils.isNotEmpty(value))
            menuListener.fragment.sendPostback(menuListener.layout, null, menuListener.item, value, menuListener.text);
        // The dialog is closed and the keyboard hidden whether or not anything was sent.
        menuListener.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(menuListener.fragment.getMainActivity());
        return null;
    }
}
