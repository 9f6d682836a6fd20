/*
 * Runs the delayed select action: toggles the long-pressed member's selection on the row view it
 * came from, then dismisses the profile dialog.
 */
package com.pelsatix.messenger.view.broadcast;

class SelectAreaRunnable implements Runnable {

    final SelectAreaClick click;

    SelectAreaRunnable(SelectAreaClick click) {
        this.click = click;
    }

    @Override
    public void run() {
        // Toggle selection.
        click.listener.adapter.fragment.toggleSelection(click.listener.rowView, click.listener.user);
        click.listener.adapter.fragment.dismissAlertDialog();
    }
}
