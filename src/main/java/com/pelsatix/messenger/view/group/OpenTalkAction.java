/*
 * Handles the open-talk button in a row's long-press dialog: once the guarded click passes, it
 * waits 300 ms on the fragment's handler and then runs OpenTalkTask with the captured user id and
 * name.
 */
package com.pelsatix.messenger.view.group;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class OpenTalkAction extends ClickGuardAltListener {

    final RowLongClickListener listener;

    final String userId;

    final String userName;

    OpenTalkAction(RowLongClickListener listener, String userId, String userName) {
        this.listener = listener;
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    protected void onGuardedClick(View view) {
        listener.adapter.fragment.handler.postDelayed(new OpenTalkTask(this), 300L);
    }
}
