/*
 * Posted by PlainSendObserver.onComplete; it ends the busy state by hiding the progress bar and
 * re-enabling the menu button.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

class PlainHideProgressRunnable implements Runnable {

    final PlainSendObserver observer;

    PlainHideProgressRunnable(PlainSendObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.action.holder.progressBar.setVisibility(View.INVISIBLE);
        observer.action.holder.menuButton.setClickable(true);
    }
}
