/*
 * Clickable text span that opens a profile dialog for a Person when tapped. A click hides the
 * keyboard, stops unless the fragment reports SERVER_CONNECTED, builds the profile view, may
 * expose the edit area wired to EditAreaClickListener, and shows the view in an AlertDialog kept
 * in fragment.progressDialog; NetworkCheckRunnable later calls dismissProgressDialog after opening
 * the profile.
 */
package com.pelsatix.messenger.view.chat;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

class PostbackClickableSpan extends ClickableSpan {

    final Person person;

    final TalkFragment fragment;

    PostbackClickableSpan(TalkFragment fragment, Person person) {
        this.fragment = fragment;
        this.person = person;
    }

    @Override
    public void onClick(View view) {
        String loginId = person.getPhone();
        String name = person.getAddress();
        KeyboardUtils.hideKeyboard(fragment.getMainActivity());
        // Offline taps return silently with no toast, after the keyboard has already been hidden.
        if (fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            return;
        }
        View dialogView = fragment.createProfileView(loginId, name);
        // The edit area is offered only for the logged-in user's own entry
        if (loginId.equals(fragment.getLoginId()) && fragment.getDeviceService().isPasswordChangeRequired()) {
            dialogView.findViewById(R.id.editArea).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.editArea).setOnClickListener(new EditAreaClickListener(this, loginId));
        }
        fragment.progressDialog = new AlertDialog.Builder(fragment.getActivity()).setView(dialogView).show();
        // The layout is set after show(), stretching the dialog to full width while its height
        // follows the content.
        fragment.progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super is not called, so neither the underline nor ClickableSpan's link colour is applied
        // and the text keeps its own colour.
        ds.setUnderlineText(false);
    }
}
