package com.pelsatix.messenger.view.fragment.setting.form;

import com.pelsatix.messenger.view.helper.ClickGuard;

/**
 * Carries out a deferred row tap.
 */
class DelayedToggleRunnable implements Runnable {
    final ItemClickListener listener;

    DelayedToggleRunnable(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // While a selection exists a tap toggles the row, otherwise it opens the edit dialog
        if (listener.adapter.fragment.selectedWords.size() > 0) {
            listener.adapter.fragment.setItemChecked(listener.rowView, listener.item, !listener.item.checked);

            // Copies the new state to the checkbox. Its listener then calls setItemChecked again
            // with the same value, which changes nothing further.
            listener.holder.checkBox.setChecked(listener.item.checked);
        } else if (ClickGuard.allowClick()) {
            listener.adapter.fragment.showChangeDialog(listener.item.text);
        }
    }
}
