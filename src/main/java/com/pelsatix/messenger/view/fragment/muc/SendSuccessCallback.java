/*
 * Is called when a postback finishes. It posts SendSuccessRunnable to the fragment's uiHandler so
 * the view changes run there rather than on whatever thread calls onComplete.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.async.CompletionListener;

class SendSuccessCallback implements CompletionListener {

    final MucMenuActionListener menuListener;

    SendSuccessCallback(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onComplete() {
        menuListener.fragment.uiHandler.post(new SendSuccessRunnable(this));
    }
}
