/*
 * Handles a tap on a member row by posting RowClickTask to the fragment's handler 300 ms later;
 * the task, not this listener, decides between toggling selection and opening a chat.
 */
package com.pelsatix.messenger.view.group;

import android.view.View;

class RowClickListener implements View.OnClickListener {

    final GroupUserFragment.GroupUserAdapter adapter;

    /**
     * The row view is kept so that toggling can change its highlight.
     */
    final View rowView;

    final GroupUserFragment.SelectableUser user;

    final GroupUserFragment.SelectableUser chatUser;

    RowClickListener(GroupUserFragment.GroupUserAdapter adapter, View rowView, GroupUserFragment.SelectableUser user, GroupUserFragment.SelectableUser chatUser) {
        this.adapter = adapter;
        this.rowView = rowView;
        this.user = user;
        this.chatUser = chatUser;
    }

    /**
     * This will take the action for the row in view.
     *
     * @param v - current clicked view.
     */
    @Override
    public void onClick(View v) {
        adapter.fragment.handler.postDelayed(new RowClickTask(this), 300L);
    }
}
