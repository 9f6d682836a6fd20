/*
 * Closes the mention dialog, refreshes the main activity, then shows the member profile for the
 * jid and label captured when the mention was tapped.
 */
package com.pelsatix.messenger.view.fragment.muc;

class OpenTalkSpanRunnable implements Runnable {

    final OpenTalkSpanDelayedClick delayedClick;

    OpenTalkSpanRunnable(OpenTalkSpanDelayedClick delayedClick) {
        this.delayedClick = delayedClick;
    }

    @Override
    public void run() {
        delayedClick.span.fragment.dismissProgressDialog();
        delayedClick.span.fragment.getMainActivity().refresh();
        delayedClick.span.fragment.showMemberProfile(delayedClick.jid, delayedClick.label);
    }
}
