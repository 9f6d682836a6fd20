/*
 * Forwards a view click to onGuardedClick only when ClickGuard.allowAltClick returns true, so a
 * rejected click is silently dropped.
 */
package com.pelsatix.messenger.view;

import android.view.View;

import com.pelsatix.messenger.view.helper.ClickGuard;

public abstract class ClickGuardAltListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if (ClickGuard.allowAltClick()) {
            onGuardedClick(v);
        }
    }

    protected abstract void onGuardedClick(View v);
}
