/*
 * Reacts to a pick in a message's menu spinner by performing the action that the chosen
 * ContactCard entry describes. The entry's getLastName value selects the action type, and its
 * other getters supply the text, hint, payload or URL for that branch. Some branches act at once
 * on the TalkFragment; others open an InputDialog whose confirm and cancel handlers, built with
 * this listener, later read its layout and mediaId. The fragment must be connected to the server,
 * and the spinner is returned to entry 0 after each pick.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.MessageFormatter;
import com.pelsatix.messenger.view.helper.ToastUtils;

class TalkMenuItemSelectListener implements AdapterView.OnItemSelectedListener {

    final TalkFragment talkFragment;

    final LinearLayout layout;

    /**
     * Media id of the message this menu belongs to; it is passed with each postback and copied to
     * the fragment for the location request.
     */
    final String mediaId;

    TalkMenuItemSelectListener(TalkFragment talkFragment, LinearLayout layout, String mediaId) {
        this.talkFragment = talkFragment;
        this.layout = layout;
        this.mediaId = mediaId;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Entry 0 is not an action; the spinner is reset to it after each pick
        if (position == 0) {
            return;
        }

        Spinner spinner = (Spinner) parent;

        // Without a server connection nothing is attempted: an error toast is shown and the
        // spinner is reset so the same entry can be picked again.
        if (!(talkFragment.getNetworkState() == NetworkStatus.State.SERVER_CONNECTED)) {
            ToastUtils.showError(talkFragment.getContext(), R.string.toast_error_server_disconnected);
            spinner.setSelection(0);
            return;
        }

        ContactCard selectedItem = (ContactCard) spinner.getSelectedItem();

        // The action type comes from the entry's getLastName value; each case reads different
        // getters of the same entry as its arguments.
        switch (MessageAction.Type.getByValue(selectedItem.getLastName())) {
            case MESSAGE:
                talkFragment.sendMessage(selectedItem.getDepartment());
                break;
            case MESSAGE_ARGUMENT:
                talkFragment.showInputDialog(selectedItem.getDisplayName(), selectedItem.getStreet(), selectedItem.getDepartment());
                break;
            case DIALOG:
                talkFragment.showAlertDialog(selectedItem.getDisplayName(), selectedItem.getDepartment(), spinner);
                break;
            case URL:
                Message2 message = talkFragment.getSessionManager().findLocalUser(talkFragment.getLoginId());
                AppPreferences preferences = talkFragment.getMainActivity().getAppPreferences();

                String messageUrl = MessageFormatter.format(
                        selectedItem.getDepartment(), message, preferences, talkFragment.getMainActivity()
                );

                // The single | evaluates both contains checks; a URL holding lm: or cm: anywhere
                // is opened inside the app by its last path segment, and any other URL goes to an
                // external viewer.
                if (messageUrl.contains("lm:") | messageUrl.contains("cm:")) {
                    String userId = talkFragment.lastPathSegment(messageUrl);
                    talkFragment.getMainActivity().openInternalLink(userId);
                } else {
                    IntentUtil.viewUri(talkFragment.getMainActivity(), messageUrl);
                }
                break;
            case POSTBACK:
                // The postback payload is the entry's getRegion value, sent straight away without
                // asking the user for input.
                talkFragment.sendPostbackAsync(layout, spinner, selectedItem, selectedItem.getRegion(), mediaId);
                break;
            case POSTBACK_ARGUMENT:
                // progressView now holds this dialog, which PostbackTextConfirmAction and
                // PostbackTextCancelAction read back when a button is pressed; the false flag sets
                // it apart from the PASSWORD branch's dialog.
                talkFragment.progressView = new InputDialog(talkFragment.getMainActivity(), false);
                ((InputDialog) talkFragment.progressView).setMessage(selectedItem.getDisplayName());
                // The hint is set only when getStreet is non-empty, so an entry without one keeps
                // the dialog's default hint.
                if (StringUtils.isNotEmpty(selectedItem.getStreet()))
                    ((InputDialog) talkFragment.progressView).getInputLayout().setHint(selectedItem.getStreet());

                ((InputDialog) talkFragment.progressView).setPositiveAction(new PostbackTextConfirmAction(this, spinner, selectedItem), R.string.button_send_message);
                ((InputDialog) talkFragment.progressView).setNegativeAction(new PostbackTextCancelAction(this));

                ((InputDialog) talkFragment.progressView).show();
                KeyboardUtils.showKeyboard(talkFragment.getMainActivity());
                break;
            case PASSWORD:
                // The same setup as POSTBACK_ARGUMENT, but built with true and wired to the
                // password actions, which send their text untrimmed.
                talkFragment.progressView = new InputDialog(talkFragment.getMainActivity(), true);
                ((InputDialog) talkFragment.progressView).setMessage(selectedItem.getDisplayName());
                if (StringUtils.isNotEmpty(selectedItem.getStreet()))
                    ((InputDialog) talkFragment.progressView).getInputLayout().setHint(selectedItem.getStreet());

                ((InputDialog) talkFragment.progressView).setPositiveAction(new PasswordConfirmAction(this, spinner, selectedItem), R.string.button_send_message);
                ((InputDialog) talkFragment.progressView).setNegativeAction(new PasswordCancelAction(this));

                ((InputDialog) talkFragment.progressView).show();
                KeyboardUtils.showKeyboard(talkFragment.getMainActivity());
                break;
            case LOCATION:
                // getDepartment, getCity and getRegion go into the fragment's draftMessage,
                // locationAddress and locationUrl fields, and mediaId into currentMediaId, before
                // requestLocation runs.
                talkFragment.draftMessage = selectedItem.getDepartment();
                talkFragment.locationAddress = selectedItem.getCity();
                talkFragment.locationUrl = selectedItem.getRegion();
                talkFragment.currentMediaId = mediaId;
                talkFragment.requestLocation();
                spinner.setSelection(0);
                break;
            case DATETIMEPICKER:
                talkFragment.handleMenuAction(layout, selectedItem);
                break;
            case DATETIMEPICKER_RANGE:
                talkFragment.showDateRangePicker(selectedItem);
                break;
            default:
                ToastUtils.showError(talkFragment.getMainActivity(), R.string.toast_error_talk_menu_not_supported);
                spinner.setSelection(0);
                break;
        }

        // Every handled pick ends with entry 0 selected; a Spinner reports a selection only when
        // it changes, so without this reset picking the same entry twice would do nothing the
        // second time.
        spinner.setSelection(0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
