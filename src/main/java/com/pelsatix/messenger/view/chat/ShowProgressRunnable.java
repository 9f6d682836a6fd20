/*
 * Posted from SendDataAction's io thread so the view change happens on the main thread; it shows
 * the progress bar and disables the menu button.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

class ShowProgressRunnable implements Runnable {

    final SendDataAction sendAction;

    ShowProgressRunnable(SendDataAction sendAction) {
        this.sendAction = sendAction;
    }

    @Override
    public void run() {
        sendAction.action.holder.progressBar.setVisibility(View.VISIBLE);
        sendAction.action.holder.menuButton.setClickable(false);
    }
}
