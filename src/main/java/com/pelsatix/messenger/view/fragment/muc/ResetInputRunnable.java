/*
 * Puts the postback input into its pending state: the text is cleared, view is shown and layout is
 * made non-clickable. SendSuccessRunnable reverses all three.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

class ResetInputRunnable implements Runnable {

    final SendPostbackRunnable sendTask;

    ResetInputRunnable(SendPostbackRunnable sendTask) {
        this.sendTask = sendTask;
    }

    @Override
    public void run() {
        sendTask.menuListener.textView.setText("");
        sendTask.menuListener.view.setVisibility(View.VISIBLE);
        sendTask.menuListener.layout.setClickable(false);
    }
}
