/*
 * Posted by PostbackObserver after a failed postback to put the card back as it was: the label
 * shows the contact's display name again, the status view is hidden and the layout accepts clicks.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

class RestoreViewOnErrorRunnable implements Runnable {
    final PostbackObserver observer;
    RestoreViewOnErrorRunnable(PostbackObserver observer) { this.observer = observer; }
    @Override
    public void run() {
        observer.handler.textView.setText(observer.handler.contact.getDisplayName());
        observer.handler.statusView.setVisibility(View.GONE);
        observer.handler.layout.setClickable(true);
    }
}
