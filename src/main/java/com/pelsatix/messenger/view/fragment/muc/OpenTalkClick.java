/*
 * Opens the profile dialog for the sender of a message, identified by any.getSummary(). It offers
 * an open-talk action that OpenTalkDelayedClick and OpenTalkRunnable carry out after a delay. The
 * dialog is stored in fragment.progressDialog so the runnable can dismiss it.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

class OpenTalkClick extends ClickGuardListener {

    final MucFragment.MessageAdapter adapter;

    final Conversation any;

    OpenTalkClick(MucFragment.MessageAdapter adapter, Conversation any) {
        this.adapter = adapter;
        this.any = any;
    }

    @Override
    protected void onGuardedClick(View view) {
        KeyboardUtils.hideKeyboard(adapter.fragment.getActivity());

        // Nothing is shown while the fragment is not connected to the server, but the keyboard is
        // still hidden.
        if (adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            return;
        }

        // The sender id must be a key of memberMap, because getEmail() is called directly on the
        // lookup result.
        String email = adapter.fragment.memberMap.get(any.getSummary()).getEmail();
        View dialogView = adapter.fragment.createProfileView(any.getSummary(), email);

        // The open-talk button appears only when SUC is enabled and the sender is someone other
        // than the logged-in user, so no one is offered a talk with themselves.
        if (adapter.fragment.getNetworkService().isSucEnabled() && !any.getSummary().equals(adapter.fragment.getLoginId())) {
            dialogView.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.openTalk).setOnClickListener(new OpenTalkDelayedClick(this));
        }

        adapter.fragment.progressDialog = new AlertDialog.Builder(adapter.fragment.getActivity())
                .setView(dialogView)
                .show();

        adapter.fragment.progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
