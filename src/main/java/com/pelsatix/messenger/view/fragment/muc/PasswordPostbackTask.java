/*
 * Queued work for the carousel password postback. It sends the action's value and token, the
 * entered text captured when the dialog was confirmed, and the record's message id.
 */
package com.pelsatix.messenger.view.fragment.muc;

class PasswordPostbackTask implements Runnable {
    final PasswordPostbackDialogCallback callback;
    final String text;

    PasswordPostbackTask(PasswordPostbackDialogCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        callback.listener.adapter.fragment.sendPostback(callback.listener.profile.getValue(), callback.listener.profile.getToken(), text,
                callback.listener.record.getMessageId());
    }
}
