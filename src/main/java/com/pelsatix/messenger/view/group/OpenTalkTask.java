/*
 * Runs after the delay: calls openProfile, which shows a TalkFragment for the stored id and name,
 * then dismisses the long-press dialog.
 */
package com.pelsatix.messenger.view.group;

class OpenTalkTask implements Runnable {

    final OpenTalkAction action;

    OpenTalkTask(OpenTalkAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.listener.adapter.fragment.openProfile(action.userId, action.userName);
        action.listener.adapter.fragment.dismissAlertDialog();
    }
}
