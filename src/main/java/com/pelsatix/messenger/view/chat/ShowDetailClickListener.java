/*
 * Handles a tap on a message's sender. It hides the keyboard and, when the server is connected,
 * builds a profile view from the stored user found by the message's summary and shows it in an
 * AlertDialog. The dialog is stored in the fragment's progressDialog, which ResendMessageRunnable
 * dismisses after the edit area is tapped. For the logged-in user's own messages, when the device
 * service reports isPasswordChangeRequired, the edit area is shown and wired to
 * DelayedResendClickListener.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

/**
 * Shows a dialog with the profile of a message's sender
 */
class ShowDetailClickListener extends ClickGuardListener {
    final TalkFragment.MessageAdapter adapter;
    final Conversation message;
    ShowDetailClickListener(TalkFragment.MessageAdapter adapter, Conversation message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    protected void onGuardedClick(View v) {
        KeyboardUtils.hideKeyboard(adapter.fragment.getActivity());
        // Open profile view only if server is connected
        if (adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            // Unlike the other handlers, a disconnected state returns without a toast, and the
            // keyboard has already been hidden.
            return;
        }

        Message2 storedMessage = adapter.fragment.getSessionManager().findLocalUser(message.getSummary());
        View profileView = adapter.fragment.createProfileView(storedMessage.getSenderName(), storedMessage.getSubject());
        // Own profile can be edited when the feature is enabled
        if (adapter.fragment.getDeviceService().isPasswordChangeRequired() && message.getSummary().equals(adapter.fragment.getLoginId())) {
            profileView.findViewById(R.id.editArea).setVisibility(View.VISIBLE);
            profileView.findViewById(R.id.editArea).setOnClickListener(new DelayedResendClickListener(this));
        }
        adapter.fragment.progressDialog = new AlertDialog.Builder(adapter.fragment.getActivity())
                .setView(profileView)
                .show();
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values, so the dialog spans the
        // full width and fits its content in height; this is set after show(), which creates the
        // window.
        adapter.fragment.progressDialog.getWindow().setLayout(-1, -2);
    }
}
