package com.pelsatix.messenger.view;

import android.view.View;

import com.pelsatix.messenger.view.helper.ClickGuard;

/**
 * A click listener that invokes a callback only if the {@link ClickGuard}
 * is viable for processing.
 */
public abstract class ClickGuardListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // When ClickGuard refuses, the click is dropped, not queued for later.
        if (ClickGuard.allowClick()) {
            onGuardedClick(v);
        }
    }

    protected abstract void onGuardedClick(View v);
}
