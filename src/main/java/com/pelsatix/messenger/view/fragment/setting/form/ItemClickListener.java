/*
 * Captures the adapter, row, item and holder when a row is bound. A click posts a
 * DelayedToggleRunnable on the fragment's handler to run 300 ms later, and that runnable toggles
 * or edits the item.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final ExceptionWordsFragment.ExceptionWordAdapter adapter;

    final View rowView;

    final FilteringItem item;

    final FilteringItemViewHolder holder;

    ItemClickListener(ExceptionWordsFragment.ExceptionWordAdapter adapter, View rowView, FilteringItem item, FilteringItemViewHolder holder) {
        this.adapter = adapter;
        this.rowView = rowView;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.fragment.handler.postDelayed(new DelayedToggleRunnable(this), 300);
    }
}
