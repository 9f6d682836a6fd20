package com.pelsatix.messenger.view.fragment.muc;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Sends the trimmed InputDialog text as a postback for the menu item, then closes the dialog and
 * hides the keyboard.
 */
class SendWithTextAction implements Function1<MaterialDialog, Unit> {

    final MucMenuActionListener menuListener;

    SendWithTextAction(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        // Trimming comes before the empty check, so input of "   " becomes "" and nothing is sent.
        // In SendDialogAction, by contrast, the same input would still be sent.
        String value = StringUtils.trim(((InputDialog) menuListener.fragment.progressView).getText());
        if (StringUtils.isNotEmpty(value))
            menuListener.fragment.sendPostback(menuListener.layout, null, menuListener.item, value, menuListener.text);
        // Close and keyboard hiding run even when the input was blank and nothing was sent.
        menuListener.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(menuListener.fragment.getMainActivity());
        return null;
    }
}
