/*
 * Handles the dialog's select area: once the guarded click passes, it posts SelectTask to the
 * fragment's handler 300 ms later.
 */
package com.pelsatix.messenger.view.group;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class SelectAction extends ClickGuardAltListener {

    final RowLongClickListener listener;

    SelectAction(RowLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onGuardedClick(View view) {
        listener.adapter.fragment.handler.postDelayed(new SelectTask(this), 300L);
    }
}
