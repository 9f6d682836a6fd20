/*
 * Completion listener for a MenuActionHandler postback that hides the holder's postbackProgress
 * and re-enables clicks on its panel.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.pelsatix.messenger.async.CompletionListener;

class HideProgressCallback implements CompletionListener {
    final MenuActionHandler handler;

    HideProgressCallback(MenuActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onComplete() {
        handler.holder.postbackProgress.setVisibility(View.GONE);
        handler.holder.panel.setClickable(true);
    }
}
