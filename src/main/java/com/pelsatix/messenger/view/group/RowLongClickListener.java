/*
 * Builds and shows the per-row dialog on a long press. When the server is not connected, the press
 * is consumed and nothing opens. Otherwise the fragment's profile dialog view gets a select area
 * and, if the network service reports it enabled, an open-talk button, each wired to a delayed
 * action.
 */
package com.pelsatix.messenger.view.group;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;

class RowLongClickListener implements View.OnLongClickListener {

    final GroupUserFragment.GroupUserAdapter adapter;

    final GroupUserFragment.SelectableUser user;

    final View rowView;

    final GroupUserFragment.SelectableUser chatUser;

    RowLongClickListener(GroupUserFragment.GroupUserAdapter adapter, GroupUserFragment.SelectableUser user, View rowView, GroupUserFragment.SelectableUser chatUser) {
        this.adapter = adapter;
        this.user = user;
        this.rowView = rowView;
        this.chatUser = chatUser;
    }

    /**
     * this will take long pressed actions for the specific row in view.
     *
     * @param v - current view.
     * @return always true, so the long click is consumed.
     */
    @Override
    public boolean onLongClick(View v) {

        // Check network status.
        if (adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            // Swallow the click.
            return true;
        }

        // The sender name serves as the user id and the subject as the display name, the same pair
        // openChat passes to TalkFragment.
        final String userId = user.contact.getSenderName();
        final String userName = user.contact.getSubject();

        View dialogView = adapter.fragment.createProfileDialog(userId, userName);

        // The open-talk button is only made visible here; otherwise it keeps the visibility the
        // dialog view gives it.
        if (adapter.fragment.getNetworkService().isSucEnabled()) {
            dialogView.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);

            dialogView.findViewById(R.id.openTalk).setOnClickListener(new OpenTalkAction(this, userId, userName));
        }

        dialogView.findViewById(R.id.selectArea).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.selectArea).setOnClickListener(new SelectAction(this));

        // Stored on the fragment so OpenTalkTask and SelectTask can close it through
        // dismissAlertDialog; after show() the window is set to full width with height fitted to
        // content.
        adapter.fragment.alertDialog = new AlertDialog.Builder(adapter.fragment.getActivity()).setView(dialogView).show();
        adapter.fragment.alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return true;
    }

}
