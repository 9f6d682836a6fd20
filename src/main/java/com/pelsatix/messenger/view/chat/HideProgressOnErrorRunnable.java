/*
 * Main-thread step posted by SendDataObserver.onError that makes the progress bar invisible,
 * keeping its layout space, and re-enables the menu button.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

class HideProgressOnErrorRunnable implements Runnable {

    final SendDataObserver observer;

    HideProgressOnErrorRunnable(SendDataObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.action.holder.progressBar.setVisibility(View.INVISIBLE);
        observer.action.holder.menuButton.setClickable(true);
    }
}
