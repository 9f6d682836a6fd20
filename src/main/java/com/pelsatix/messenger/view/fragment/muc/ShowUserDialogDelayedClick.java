/*
 * Handles the edit area in ShowUserDialogClick's dialog by running ShowUserDialogRunnable on
 * uiHandler 300 ms after the tap.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class ShowUserDialogDelayedClick extends ClickGuardAltListener {

    final ShowUserDialogClick click;

    ShowUserDialogDelayedClick(ShowUserDialogClick click) {
        this.click = click;
    }

    @Override
    protected void onGuardedClick(View v) {
        click.adapter.fragment.uiHandler.postDelayed(new ShowUserDialogRunnable(this), 300L);
    }
}
