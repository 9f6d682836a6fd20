/*
 * Queued work that calls fragment.sendPostback with the handler profile's value and token, the
 * trimmed text and the urlRecord's message id.
 */
package com.pelsatix.messenger.view.chat;

class ConfirmSendRunnable implements Runnable {

    final String text;

    final ConfirmSendDialogAction confirmAction;

    ConfirmSendRunnable(ConfirmSendDialogAction confirmAction, String text) {
        this.confirmAction = confirmAction;
        this.text = text;
    }

    @Override
    public void run() {
        confirmAction.handler.adapter.fragment.sendPostback(confirmAction.handler.profile.getValue(), confirmAction.handler.profile.getToken(), text, confirmAction.handler.urlRecord.getMessageId());
    }
}
