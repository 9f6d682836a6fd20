/*
 * Posted from PlainSendAction's io thread to the main handler; it shows the progress bar and
 * blocks menu-button clicks while the postback runs.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

class PlainShowProgressRunnable implements Runnable {

    final PlainSendAction sendAction;

    PlainShowProgressRunnable(PlainSendAction sendAction) {
        this.sendAction = sendAction;
    }

    @Override
    public void run() {
        sendAction.action.holder.progressBar.setVisibility(View.VISIBLE);
        sendAction.action.holder.menuButton.setClickable(false);
    }
}
