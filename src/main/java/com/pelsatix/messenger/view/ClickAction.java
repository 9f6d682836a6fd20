/*
 * Base click handler that runs the same performAction for both dialog button clicks and view
 * clicks. Subclasses supply performAction.
 */
package com.pelsatix.messenger.view;

import android.content.DialogInterface;
import android.view.View;

import com.pelsatix.messenger.view.helper.ClickGuard;

public abstract class ClickAction implements DialogInterface.OnClickListener, View.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog clicks only go through when the guard allows them.
        if (ClickGuard.allowClick()) {
            performAction();
        }
    }

    @Override
    public void onClick(View v) {
        // View clicks call performAction directly, without consulting ClickGuard.
        performAction();
    }

    /**
     * Called once for each accepted click.
     */
    protected abstract void performAction();
}
