/*
 * Handles a tap on a member row by posting a ToggleRunnable through the fragment's handler after
 * 300 milliseconds.
 */
package com.pelsatix.messenger.view.broadcast;

import android.view.View;

class RowClickListener implements View.OnClickListener {

    final SubjectUserFragment.UserAdapter adapter;
    /**
     * The row view is kept so the toggle repaints the exact view that was tapped; each bind
     * creates a new listener with the current view and item.
     */
    final View rowView;
    final SubjectUserFragment.SelectableUser user;

    RowClickListener(SubjectUserFragment.UserAdapter adapter, View rowView, SubjectUserFragment.SelectableUser user) {
        this.adapter = adapter;
        this.rowView = rowView;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        adapter.fragment.handler.postDelayed(new ToggleRunnable(this), 300);
    }
}
