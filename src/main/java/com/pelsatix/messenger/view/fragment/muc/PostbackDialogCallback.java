/*
 * Positive-button handler for the carousel POSTBACK_ARGUMENT dialog. It trims the entered text
 * and, when the result is non-empty, marks the panel busy and queues a PostbackDialogTask with
 * error and completion callbacks. The dialog is dismissed and the keyboard hidden in every case.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PostbackDialogCallback implements Function1<MaterialDialog, Unit> {
    final ActionClickListener listener;

    PostbackDialogCallback(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        String text = StringUtils.trim(((InputDialog) listener.adapter.fragment.progressView).getText());
        if (StringUtils.isNotEmpty(text)) {
            listener.holder.postbackProgress.setVisibility(View.VISIBLE);
            listener.holder.panel.setClickable(false);
            listener.adapter.fragment.getAsyncQueue().submitRunnable(new PostbackDialogTask(this, text))
                    .addFailureListener(new PostbackDialogErrorCallback(this))
                    .addCompletionListener(new PostbackProgressCallback(this));
        }
        // Runs even when nothing was queued, so an empty entry simply closes the dialog.
        listener.adapter.fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(listener.adapter.fragment.getMainActivity());
        return null;
    }
}
