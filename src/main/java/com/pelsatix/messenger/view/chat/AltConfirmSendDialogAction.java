/*
 * Confirm-button handler for the input dialog. It reads the typed text untrimmed and, if
 * StringUtils.isNotBlank accepts it, shows postbackProgress, blocks panel clicks and queues
 * AltConfirmSendRunnable on the fragment's async queue, with AltConfirmErrorToastCallback and
 * AltConfirmHideProgressCallback attached. The dialog is closed and the keyboard hidden whether or
 * not anything was queued.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class AltConfirmSendDialogAction implements Function1<MaterialDialog, Unit> {

    final MenuActionHandler handler;

    AltConfirmSendDialogAction(MenuActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        // The text is not trimmed, so "  hi " is sent with its spaces; ConfirmSendDialogAction
        // trims first.
        String text = ((InputDialog) handler.adapter.fragment.progressView).getText();
        if (StringUtils.isNotBlank(text)) {
            handler.holder.postbackProgress.setVisibility(View.VISIBLE);
            handler.holder.panel.setClickable(false);
            handler.adapter.fragment.getAsyncQueue()
                    .submitRunnable(new AltConfirmSendRunnable(this, text))
                    .addFailureListener(new AltConfirmErrorToastCallback(this))
                    .addCompletionListener(new AltConfirmHideProgressCallback(this));
        }
        // Dismissal does not wait for the queued send, which carries on after the dialog closes.
        handler.adapter.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(handler.adapter.fragment.getMainActivity());
        return null;
    }
}
