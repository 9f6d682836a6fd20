/*
 * Opens the member profile for the message sender held by OpenTalkClick.
 */
package com.pelsatix.messenger.view.fragment.muc;

class OpenTalkRunnable implements Runnable {

    private final OpenTalkDelayedClick delayedClick;

    OpenTalkRunnable(OpenTalkDelayedClick delayedClick) {
        this.delayedClick = delayedClick;
    }

    @Override
    public void run() {
        // The dialog is dismissed and the main activity refreshed first. The email is then looked
        // up in memberMap again at run time rather than reused from the click.
        delayedClick.click.adapter.fragment.dismissProgressDialog();
        delayedClick.click.adapter.fragment.getMainActivity().refresh();
        String email = delayedClick.click.adapter.fragment.memberMap.get(delayedClick.click.any.getSummary()).getEmail();
        delayedClick.click.adapter.fragment.showMemberProfile(
                delayedClick.click.any.getSummary(),
                email
        );
    }
}
