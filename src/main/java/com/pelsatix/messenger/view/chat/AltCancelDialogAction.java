/*
 * Cancel-button callback for the fragment's input dialog: it only closes the dialog with dismiss2,
 * reads and sends nothing, and returns null as its Unit result.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class AltCancelDialogAction implements Function1<MaterialDialog, Unit> {

    final MenuActionHandler handler;

    AltCancelDialogAction(MenuActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        handler.adapter.fragment.progressView.dismiss2();
        return null;
    }
}
