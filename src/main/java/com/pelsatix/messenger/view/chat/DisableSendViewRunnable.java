package com.pelsatix.messenger.view.chat;

import android.view.View;

class DisableSendViewRunnable implements Runnable {
    final PostbackAction action;
    DisableSendViewRunnable(PostbackAction action){ this.action = action; }
    @Override
    public void run() {
        // Set the view to show that a request is in progress
        action.handler.textView.setText("");
        action.handler.statusView.setVisibility(View.VISIBLE);
        // Clicks stay blocked until RestoreViewRunnable or RestoreViewOnErrorRunnable enables the
        // layout again.
        action.handler.layout.setClickable(false);
    }
}
