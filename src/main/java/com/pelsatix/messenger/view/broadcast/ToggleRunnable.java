/*
 * Runs the delayed row-tap action, toggling the tapped member's selection and repainting the row
 * view captured at bind time.
 */
package com.pelsatix.messenger.view.broadcast;

class ToggleRunnable implements Runnable {

    final RowClickListener listener;

    ToggleRunnable(RowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.fragment.toggleSelection(listener.rowView, listener.user);
    }
}
