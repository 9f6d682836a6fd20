/*
 * Carries one row tap to the settings screen: when run, it passes the tapped item from its
 * listener to the owning fragment's onSettingItemClicked.
 */
package com.pelsatix.messenger.view.fragment.setting;

import androidx.annotation.NonNull;

class DelayedClickRunnable implements Runnable {

    final ItemClickListener listener;

    DelayedClickRunnable(@NonNull ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.getSettingFragment().onSettingItemClicked(listener.item);
    }
}
