/*
 * Handles the negative button of the free-text postback dialog opened from the talk menu by
 * closing the fragment's current dialog in progressView without sending anything.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PostbackTextCancelAction implements Function1<MaterialDialog, Unit> {

    final TalkMenuItemSelectListener listener;

    PostbackTextCancelAction(TalkMenuItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        listener.talkFragment.progressView.dismiss2();
        return null;
    }
}
