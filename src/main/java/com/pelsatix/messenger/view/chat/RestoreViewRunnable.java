/*
 * Posted by PostbackObserver after a successful postback. It undoes DisableSendViewRunnable by
 * restoring the display name, hiding the status view and making the layout clickable again, the
 * same steps as the error path.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

class RestoreViewRunnable implements Runnable {
    final PostbackObserver observer;
    RestoreViewRunnable(PostbackObserver observer){ this.observer = observer; }
    @Override
    public void run() {
        // Restore the card to its original display state
        observer.handler.textView.setText(observer.handler.contact.getDisplayName());
        observer.handler.statusView.setVisibility(View.GONE);
        observer.handler.layout.setClickable(true);
    }
}
