/*
 * Performs a delayed row tap: in selection mode it toggles the row, otherwise it opens a chat with
 * the row's user.
 */
package com.pelsatix.messenger.view.group;

import com.pelsatix.messenger.view.helper.ClickGuard;

class RowClickTask implements Runnable {

    final RowClickListener listener;

    RowClickTask(RowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Change the action according to selection mode and normal mode.
        if (listener.adapter.fragment.selectedUsers.size() > 0) {
            listener.adapter.fragment.toggleSelection(listener.rowView, listener.user);
        } else if (ClickGuard.allowClick()) {
            listener.adapter.fragment.openChat(listener.chatUser);
        }
    }
}
