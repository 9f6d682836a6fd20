/*
 * Cancel-button callback that only closes the fragment's input dialog with dismiss2; nothing is
 * read or sent, and null is returned as the Unit result.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class CancelDialogAction implements Function1<MaterialDialog, Unit> {

    final MenuActionHandler handler;

    CancelDialogAction(MenuActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        handler.adapter.fragment.progressView.dismiss2();
        return null;
    }
}
