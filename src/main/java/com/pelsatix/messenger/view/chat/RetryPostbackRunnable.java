/*
 * Re-sends a postback using the handler profile's value, token and stored data, together with the
 * urlRecord's message id.
 */
package com.pelsatix.messenger.view.chat;

class RetryPostbackRunnable implements Runnable {

    final MenuActionHandler handler;

    RetryPostbackRunnable(MenuActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.adapter.fragment.sendPostback(handler.profile.getValue(), handler.profile.getToken(), handler.profile.getData(), handler.urlRecord.getMessageId());
    }
}
