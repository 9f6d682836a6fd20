/*
 * Negative-button callback for the POSTBACK_ARGUMENT input dialog opened by ActionClickHandler. It
 * dismisses the dialog held in the fragment's progressView and sends nothing.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class NegativeDialogCallback implements Function1<MaterialDialog, Unit> {
    final ActionClickHandler handler;

    NegativeDialogCallback(ActionClickHandler handler){ this.handler = handler; }
    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        handler.fragment.progressView.dismiss2();
        return null;
    }
}
