/*
 * Negative-button handler for the menu's POSTBACK_ARGUMENT dialog. It dismisses the InputDialog
 * that MenuItemSelectedListener stored in the fragment's progressView, and nothing is sent.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class CancelMessageDialogCallback implements Function1<MaterialDialog, Unit> {
    final MenuItemSelectedListener listener;

    CancelMessageDialogCallback(MenuItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        listener.fragment.progressView.dismiss2();
        return null;
    }
}
