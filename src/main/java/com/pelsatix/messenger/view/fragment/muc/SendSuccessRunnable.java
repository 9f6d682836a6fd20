/*
 * Returns the postback controls to their idle state after a successful send. It undoes
 * ResetInputRunnable by showing the item's label, hiding view and making layout clickable again.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

class SendSuccessRunnable implements Runnable {

    final SendSuccessCallback callback;

    SendSuccessRunnable(SendSuccessCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.menuListener.textView.setText(callback.menuListener.item.getLabel());
        callback.menuListener.view.setVisibility(View.GONE);
        callback.menuListener.layout.setClickable(true);
    }
}
