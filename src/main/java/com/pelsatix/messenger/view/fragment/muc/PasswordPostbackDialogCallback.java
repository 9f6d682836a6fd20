/*
 * Positive-button handler for the carousel PASSWORD dialog. It reads the entered text and, if it
 * is non-empty, marks the panel busy and queues a PasswordPostbackTask. That task has
 * PasswordPostbackErrorCallback for failure and PasswordPostbackProgressCallback for completion.
 * The dialog is then dismissed and the keyboard hidden whether or not anything was sent.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PasswordPostbackDialogCallback implements Function1<MaterialDialog, Unit> {
    final ActionClickListener listener;

    PasswordPostbackDialogCallback(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        // Unlike PostbackDialogCallback, the text is checked and sent without trimming.
        String text = ((InputDialog) listener.adapter.fragment.progressView).getText();
        if (StringUtils.isNotEmpty(text)) {
            listener.holder.postbackProgress.setVisibility(View.VISIBLE);
            listener.holder.panel.setClickable(false);
            listener.adapter.fragment.getAsyncQueue().submitRunnable(new PasswordPostbackTask(this, text))
                    .addFailureListener(new PasswordPostbackErrorCallback(this))
                    .addCompletionListener(new PasswordPostbackProgressCallback(this));
        }
        // Runs even for empty input, so pressing send with nothing typed just closes the dialog.
        listener.adapter.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(listener.adapter.fragment.getMainActivity());
        return null;
    }
}
