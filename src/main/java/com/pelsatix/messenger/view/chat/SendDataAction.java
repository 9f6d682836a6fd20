/*
 * Rx action run on the io scheduler for SendDialogAction: it posts ShowProgressRunnable to the
 * main handler, then calls sendPostback with city, country, the trimmed text and a null message
 * id.
 */
package com.pelsatix.messenger.view.chat;

import io.reactivex.functions.Action;

class SendDataAction implements Action {

    final SendDialogAction action;

    final String text;

    SendDataAction(SendDialogAction action, String text) {
        this.action = action;
        this.text = text;
    }

    @Override
    public void run() throws Exception {
        action.fragment.mainHandler.post(new ShowProgressRunnable(this));
        action.fragment.sendPostback(action.profile.getCity(), action.profile.getCountry(), text, null);
    }
}
