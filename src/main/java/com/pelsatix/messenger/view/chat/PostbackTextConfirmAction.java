/*
 * Handles the send button of the free-text postback dialog opened from the talk menu: it reads and
 * trims the fragment's InputDialog text, posts it back with the chosen menu entry when anything is
 * left, then closes the dialog and hides the keyboard.
 */
package com.pelsatix.messenger.view.chat;

import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PostbackTextConfirmAction implements Function1<MaterialDialog, Unit> {

    final TalkMenuItemSelectListener listener;

    final Spinner spinner;

    final ContactCard selectedItem;

    PostbackTextConfirmAction(TalkMenuItemSelectListener listener, Spinner spinner, ContactCard selectedItem) {
        this.listener = listener;
        this.spinner = spinner;
        this.selectedItem = selectedItem;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        InputDialog inputDialog = (InputDialog) listener.talkFragment.progressView;
        // Trimming first turns input of only spaces into an empty string, which is not sent; the
        // password action instead sends its text as typed.
        String inputText = StringUtils.trimWideSpaces(inputDialog.getText());

        if (StringUtils.isNotEmpty(inputText)) {
            listener.talkFragment.sendPostbackAsync(
                    listener.layout,
                    spinner,
                    selectedItem,
                    inputText,
                    listener.mediaId
            );
        }

        listener.talkFragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(listener.talkFragment.getMainActivity());
        return null;
    }
}
