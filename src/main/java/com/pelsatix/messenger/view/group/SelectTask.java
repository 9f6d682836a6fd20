/*
 * Runs after the delay: toggles the long-pressed row's selection, entering or leaving selection
 * mode, then dismisses the dialog.
 */
package com.pelsatix.messenger.view.group;

class SelectTask implements Runnable {

    final SelectAction action;

    SelectTask(SelectAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.listener.adapter.fragment.toggleSelection(action.listener.rowView, action.listener.chatUser);
        action.listener.adapter.fragment.dismissAlertDialog();
    }
}
