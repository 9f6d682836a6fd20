/*
 * Handles the open-talk button in OpenTalkClick's dialog by running OpenTalkRunnable on the
 * fragment's uiHandler 300 ms after the tap.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class OpenTalkDelayedClick extends ClickGuardAltListener {

    final OpenTalkClick click;

    OpenTalkDelayedClick(OpenTalkClick click) {
        this.click = click;
    }

    @Override
    protected void onGuardedClick(View v) {
        click.adapter.fragment.uiHandler.postDelayed(new OpenTalkRunnable(this), 300L);
    }
}
