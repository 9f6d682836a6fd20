/*
 * Handles a long press on a member row by building a profile dialog for that member and showing it
 * as the fragment's alertDialog. While the connection state is not SERVER_CONNECTED, nothing is
 * shown. For members other than the current user, the dialog offers a select area and, when
 * isSucEnabled, an open-talk control; each hands this listener to a guarded click that later reads
 * its adapter, user and rowView.
 */
package com.pelsatix.messenger.view.broadcast;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;

class RowLongClickListener implements View.OnLongClickListener {

    final SubjectUserFragment.UserAdapter adapter;
    final SubjectUserFragment.SelectableUser user;
    final View rowView;

    RowLongClickListener(SubjectUserFragment.UserAdapter adapter, SubjectUserFragment.SelectableUser user, View rowView) {
        this.adapter = adapter;
        this.user = user;
        this.rowView = rowView;
    }

    @Override
    public boolean onLongClick(View v) {
        if (adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            // Returning true still consumes the long press, so it is handled even though no dialog
            // appears.
            return true;
        }

        View view = adapter.fragment.createProfileDialog(user.member.getUserId(), user.member.getDisplayName());

        // The current user's own row gets neither control, so the dialog only shows the profile.
        if (!user.member.getUserId().equals(adapter.fragment.getCurrentUserId())) {
            if (adapter.fragment.getNetworkService().isSucEnabled()) {
                // Open a talk.
                view.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
                view.findViewById(R.id.openTalk).setOnClickListener(new OpenTalkClick(this));
            }

            // Toggle selection.
            view.findViewById(R.id.selectArea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.selectArea).setOnClickListener(new SelectAreaClick(this));
        }

        // Stored on the fragment so the delayed select and open-talk actions can close it through
        // dismissAlertDialog.
        adapter.fragment.alertDialog = new AlertDialog.Builder(adapter.fragment.getActivity())
                .setView(view)
                .show();

        //noinspection ConstantConditions
        adapter.fragment.alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return true;
    }

}
