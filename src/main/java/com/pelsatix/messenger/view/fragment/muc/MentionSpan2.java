/*
 * Makes a mentioned person in message text clickable and opens their profile dialog on tap. The
 * jid decides which action the dialog offers, and each action is a delayed click that later runs a
 * runnable. The dialog is kept in fragment.progressDialog so those runnables can close it.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

class MentionSpan2 extends ClickableSpan {

    final MucFragment fragment;

    final Person person;

    MentionSpan2(MucFragment fragment, Person person) {
        this.fragment = fragment;
        this.person = person;
    }

    @Override
    public void onClick(View v) {
        String jid = person.getPhone();
        String label = person.getAddress();
        // The keyboard is hidden before the network check, so it closes even when the tap then
        // does nothing while offline.
        KeyboardUtils.hideKeyboard(fragment.getMainActivity());
        if (fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            return;
        }
        View dialogView = fragment.createProfileView(jid, label);
        // Only one branch runs, and "@muc" is tested first, so a jid containing "@muc" never
        // reaches the login-id test. The edit area for rooms, the edit area for oneself, and open
        // talk for other users are mutually exclusive.
        if (jid.contains("@muc")) {
            if (fragment.canEditRoom()) {
                dialogView.findViewById(R.id.editArea).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.editArea).setOnClickListener(new MucEditDelayedClick(this, jid));
            }
        } else if (jid.equals(fragment.getLoginId())) {
            if (fragment.getDeviceService().isPasswordChangeRequired()) {
                dialogView.findViewById(R.id.editArea).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.editArea).setOnClickListener(new UserEditDelayedClick(this, jid));
            }
        } else if (fragment.getNetworkService().isSucEnabled()) {
            dialogView.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.openTalk).setOnClickListener(new OpenTalkSpanDelayedClick(this, jid, label));
        }

        fragment.progressDialog = new AlertDialog.Builder(fragment.getActivity())
                .setView(dialogView)
                .show();

        // Widens the shown dialog to full width, while its height still follows the content.
        fragment.progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * super is not called, so ClickableSpan's default link colour and underline are never applied
     * and the text keeps its paint's colour.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
