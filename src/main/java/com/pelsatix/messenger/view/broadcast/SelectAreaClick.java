/*
 * Handles a guarded click on the profile dialog's select area by scheduling a SelectAreaRunnable
 * on the fragment's handler 300 milliseconds later.
 */
package com.pelsatix.messenger.view.broadcast;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class SelectAreaClick extends ClickGuardAltListener {

    final RowLongClickListener listener;

    SelectAreaClick(RowLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onGuardedClick(View view) {
        listener.adapter.fragment.handler.postDelayed(new SelectAreaRunnable(this), 300);
    }
}
