/*
 * Rx action run on an io thread for PlainSendDialogAction; it posts PlainShowProgressRunnable,
 * then sends the untrimmed text via sendPostback with a null message id.
 */
package com.pelsatix.messenger.view.chat;

import io.reactivex.functions.Action;

class PlainSendAction implements Action {

    final PlainSendDialogAction action;

    final String text;

    PlainSendAction(PlainSendDialogAction action, String text) {
        this.action = action;
        this.text = text;
    }

    @Override
    public void run() throws Exception {
        action.fragment.mainHandler.post(new PlainShowProgressRunnable(this));
        // An exception thrown here ends the Completable with an error, which reaches
        // PlainSendObserver.onError.
        action.fragment.sendPostback(action.profile.getCity(), action.profile.getCountry(), text, null);
    }
}
