/*
 * Handles the open-talk button in a mention's dialog by running OpenTalkSpanRunnable on uiHandler
 * 300 ms later, using the jid and label captured at click time.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.view.ClickGuardAltListener;

class OpenTalkSpanDelayedClick extends ClickGuardAltListener {

    final MentionSpan2 span;

    final String jid;

    final String label;

    OpenTalkSpanDelayedClick(MentionSpan2 span, String jid, String label) {
        this.span = span;
        this.jid = jid;
        this.label = label;
    }

    @Override
    protected void onGuardedClick(View v) {
        span.fragment.uiHandler.postDelayed(new OpenTalkSpanRunnable(this), 300L);
    }
}
