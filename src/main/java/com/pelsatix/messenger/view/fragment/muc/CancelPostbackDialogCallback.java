/*
 * Negative-button handler for the carousel POSTBACK_ARGUMENT dialog. It only dismisses the
 * fragment's progressView dialog, so no postback is queued and the panel stays clickable.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class CancelPostbackDialogCallback implements Function1<MaterialDialog, Unit> {
    final ActionClickListener listener;

    CancelPostbackDialogCallback(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        listener.adapter.fragment.progressView.dismiss2();
        return null;
    }
}
