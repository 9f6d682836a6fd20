/*
 * Main-thread step posted by SendDataObserver.onComplete; it makes the progress bar invisible,
 * keeping its space, and lets the menu button be clicked again.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

class HideProgressRunnable implements Runnable {

    final SendDataObserver observer;

    HideProgressRunnable(SendDataObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.action.holder.progressBar.setVisibility(View.INVISIBLE);
        observer.action.holder.menuButton.setClickable(true);
    }
}
