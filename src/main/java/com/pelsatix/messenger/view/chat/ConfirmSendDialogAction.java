/*
 * Confirm-button handler for the input dialog that trims the typed text and, if it is not blank,
 * shows postbackProgress, blocks panel clicks and queues ConfirmSendRunnable with an error-toast
 * listener and a progress-hiding listener. The dialog is dismissed and the keyboard hidden
 * afterwards in every case.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class ConfirmSendDialogAction implements Function1<MaterialDialog, Unit> {

    final MenuActionHandler handler;

    ConfirmSendDialogAction(MenuActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        // Trimming turns "  ok  " into "ok" before the blank check and the send, unlike
        // AltConfirmSendDialogAction.
        String text = StringUtils.trim(((InputDialog) handler.adapter.fragment.progressView).getText());
        // When this check fails nothing is queued, so the progress is never shown and neither
        // listener is attached.
        if (StringUtils.isNotBlank(text)) {
            handler.holder.postbackProgress.setVisibility(View.VISIBLE);
            handler.holder.panel.setClickable(false);
            handler.adapter.fragment.getAsyncQueue()
                    .submitRunnable(new ConfirmSendRunnable(this, text))
                    .addFailureListener(new ConfirmErrorToastCallback(this))
                    .addCompletionListener(new ConfirmHideProgressCallback(this));
        }
        handler.adapter.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(handler.adapter.fragment.getMainActivity());
        return null;
    }
}
