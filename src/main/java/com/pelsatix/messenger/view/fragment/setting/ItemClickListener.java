/*
 * Click handler bound to one settings row's adapter and item; every tap posts its own
 * DelayedClickRunnable 300 ms later on the fragment's handler, so repeated taps are filtered only
 * later by the fragment's ClickGuard.
 */
package com.pelsatix.messenger.view.fragment.setting;

import android.view.View;

import androidx.annotation.NonNull;

class ItemClickListener implements View.OnClickListener {

    final SettingFragment.SettingAdapter adapter;

    final SettingItemModel item;

    ItemClickListener(@NonNull SettingFragment.SettingAdapter adapter, @NonNull SettingItemModel item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Handle the row click after a short delay
        adapter.getSettingFragment().handler.postDelayed(new DelayedClickRunnable(this), 300);
    }
}
