/*
 * Queued work that sends the captured text through fragment.sendPostback, using the handler
 * profile's value and token and the message id of the handler's urlRecord.
 */
package com.pelsatix.messenger.view.chat;

class AltConfirmSendRunnable implements Runnable {

    final String text;

    final AltConfirmSendDialogAction altConfirmAction;

    AltConfirmSendRunnable(AltConfirmSendDialogAction altConfirmAction, String text) {
        this.altConfirmAction = altConfirmAction;
        this.text = text;
    }

    @Override
    public void run() {
        altConfirmAction.handler.adapter.fragment.sendPostback(altConfirmAction.handler.profile.getValue(), altConfirmAction.handler.profile.getToken(), text, altConfirmAction.handler.urlRecord.getMessageId());
    }
}
