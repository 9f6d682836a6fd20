/*
 * Handles a guarded click on the profile dialog's open-talk control by scheduling an
 * OpenTalkRunnable on the fragment's handler 300 milliseconds later.
 */
package com.pelsatix.messenger.view.broadcast;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class OpenTalkClick extends ClickGuardAltListener {

    final RowLongClickListener listener;

    OpenTalkClick(RowLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onGuardedClick(View view) {
        listener.adapter.fragment.handler.postDelayed(new OpenTalkRunnable(this), 300);
    }
}
