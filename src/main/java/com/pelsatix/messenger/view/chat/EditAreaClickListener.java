/*
 * Click listener for the profile dialog's edit area that, after a 300 ms delay on the fragment's
 * main handler, runs NetworkCheckRunnable with the stored login id.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class EditAreaClickListener extends ClickGuardAltListener {
    final String loginId;

    final PostbackClickableSpan action;

    EditAreaClickListener(PostbackClickableSpan action, String loginId) {
        this.action = action;
        this.loginId = loginId;
    }

    @Override
    protected void onGuardedClick(View v) {
        action.fragment.mainHandler.postDelayed(new NetworkCheckRunnable(this), 300L);
    }
}
