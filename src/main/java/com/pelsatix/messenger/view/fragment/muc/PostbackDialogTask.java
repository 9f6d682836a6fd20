/*
 * Queued work for the carousel POSTBACK_ARGUMENT postback. It sends the action's value and token,
 * the trimmed text, and the record's message id through the fragment's sendPostback.
 */
package com.pelsatix.messenger.view.fragment.muc;

class PostbackDialogTask implements Runnable {
    final PostbackDialogCallback callback;
    final String text;

    PostbackDialogTask(PostbackDialogCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        callback.listener.adapter.fragment.sendPostback(callback.listener.profile.getValue(), callback.listener.profile
                .getToken(), text, callback.listener.record.getMessageId());
    }
}
