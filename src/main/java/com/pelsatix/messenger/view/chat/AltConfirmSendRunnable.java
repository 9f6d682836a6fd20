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
        // The text may carry leading or trailing whitespace, since AltConfirmSendDialogAction does
        // not trim it.
        altConfirmAction.handler.menuActions.fragment.sendPostback(altConfirmAction.handler.profile.getCity(), altConfirmAction.handler.profile.getCountry(), text, altConfirmAction.handler.params.getParams());
    }
}
