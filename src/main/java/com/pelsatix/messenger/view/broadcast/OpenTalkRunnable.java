/*
 * Runs the delayed open-talk action: opens a talk with the long-pressed row's member by user id
 * and display name, then dismisses the profile dialog.
 */
package com.pelsatix.messenger.view.broadcast;

class OpenTalkRunnable implements Runnable {

    final OpenTalkClick click;

    OpenTalkRunnable(OpenTalkClick click) {
        this.click = click;
    }

    @Override
    public void run() {
        // Open a talk.
        click.listener.adapter.fragment.openTalk(click.listener.user.member.getUserId(), click.listener.user.member.getDisplayName());
        click.listener.adapter.fragment.dismissAlertDialog();
    }
}
