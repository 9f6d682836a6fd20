/*
 * Queued work for a plain carousel POSTBACK. It sends the action's value, token and data with the
 * record's message id, with no user input involved.
 */
package com.pelsatix.messenger.view.fragment.muc;

class PostbackTask implements Runnable {
    final ActionClickListener listener;

    PostbackTask(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.fragment.sendPostback(listener.profile.getValue(), listener.profile.getToken(),
                listener.profile.getData(),
                listener.record.getMessageId());
    }
}
