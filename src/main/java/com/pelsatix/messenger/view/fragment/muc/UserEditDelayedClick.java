/*
 * Handles a tap on the user's own edit area in a mention dialog by posting UserEditRunnable to
 * uiHandler 300 ms later, with the jid captured at click time.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class UserEditDelayedClick extends ClickGuardAltListener {

    final MentionSpan2 span;

    final String jid;

    UserEditDelayedClick(MentionSpan2 span, String jid) {
        this.span = span;
        this.jid = jid;
    }

    @Override
    protected void onGuardedClick(View v) {
        span.fragment.uiHandler.postDelayed(new UserEditRunnable(this), 300L);
    }

}
