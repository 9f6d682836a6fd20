package com.pelsatix.messenger.view.fragment.muc;

/**
 * Sends the postback with menuListener.value.
 */
class SendPostbackRunnable implements Runnable {

    final MucMenuActionListener menuListener;

    SendPostbackRunnable(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        // The reset is only queued, so it runs later on uiHandler's thread. The send starts
        // immediately.
        menuListener.fragment.uiHandler.post(new ResetInputRunnable(this));
        MucFragment.sendPostback(menuListener.fragment, menuListener.postback.getJid(), menuListener.postback.getMessageId(), menuListener.postback.getAction(), menuListener.value);
    }
}
