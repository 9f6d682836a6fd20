/*
 * Handles the negative button of the password input dialog opened from the talk menu by closing
 * the dialog the listener's fragment holds in progressView; nothing is sent.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PasswordCancelAction implements Function1<MaterialDialog, Unit> {

    final TalkMenuItemSelectListener listener;

    PasswordCancelAction(TalkMenuItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        listener.talkFragment.progressView.dismiss2();
        return null;
    }
}
