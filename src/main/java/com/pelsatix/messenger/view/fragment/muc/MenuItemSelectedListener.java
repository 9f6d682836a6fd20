/*
 * Reacts to a choice in a room menu spinner whose items are ContactCard objects, running the
 * action the item describes on the MucFragment. The item's type picks a branch much like
 * ActionClickListener does for carousel actions. Postbacks here go through the sendPostback
 * overload that takes the layout, spinner and item. Argument or password input is gathered by an
 * InputDialog whose buttons are SendMessageDialogCallback, SendPasswordDialogCallback and their
 * cancel pair. Each handled selection ends with the spinner back at position 0, which is never
 * acted on.
 */
package com.pelsatix.messenger.view.fragment.muc;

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

class MenuItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final MucFragment fragment;
    /**
     * Passed to sendPostback and dispatchMenuAction, and read by the dialog callbacks.
     */
    final LinearLayout layout;
    /**
     * The room id sent with postbacks and copied to the fragment for LOCATION.
     */
    final String roomId;

    MenuItemSelectedListener(MucFragment fragment, LinearLayout layout, String roomId) {
        this.fragment = fragment;
        this.layout = layout;
        this.roomId = roomId;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 carries no action. Skipping it also keeps the reset to 0 further down from
        // running a handler when that reset reports a selection again.
        if (position == 0) return;

        Spinner spinner = (Spinner) parent;

        // On a lost connection the menu is reset so it does not keep showing a choice that was
        // never sent.
        if (fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(fragment.getContext(), R.string.toast_error_server_disconnected);
            spinner.setSelection(0);
            return;
        }

        ContactCard item = (ContactCard) spinner.getSelectedItem();
        // As used below, the item's last-name field holds the action type, getDepartment gives the
        // message, URL or dialog text, and getStreet gives the hint.
        MessageAction.Type type = MessageAction.Type.getByValue(item.getLastName());
        switch (type) {
            case MESSAGE:
                fragment.sendMessage(item.getDepartment());
                break;

            case MESSAGE_ARGUMENT:
                fragment.showSendMessageDialog(item.getDisplayName(), item.getStreet(), item.getDepartment());
                break;

            case DIALOG:
                fragment.showAlertWithSpinner(item.getDisplayName(), item.getDepartment(), spinner);
                break;

            case URL:

                Message2 from = fragment.getSessionManager().findLocalUser(fragment.getLoginId());
                AppPreferences preferences = fragment.getMainActivity().getAppPreferences();
                String url = MessageFormatter.format(item.getDepartment(), from, preferences, fragment.getMainActivity());
                // A formatted URL containing "lm:" or "cm:" is opened inside the app using
                // fragment.lastPathSegment(url). Any other URL goes to an external view intent.
                if(url.contains("lm:")|url.contains("cm:")){
                    fragment.getMainActivity().openInternalLink(fragment.lastPathSegment(url));
                }else{
                    IntentUtil.viewUri(fragment.getMainActivity(), url);
                }
                break;

            case POSTBACK:
                // The item's region value is the postback argument. SendMessageDialogCallback puts
                // typed text in that place instead.
                fragment.sendPostback(layout, spinner, item, item.getRegion(), roomId);
                break;

            case POSTBACK_ARGUMENT:
                // Kept in progressView so SendMessageDialogCallback and
                // CancelMessageDialogCallback act on this same dialog.
                fragment.progressView = new InputDialog(fragment.getMainActivity(), false);
                ((InputDialog) fragment.progressView).setMessage(item.getDisplayName());
                if (StringUtils.isNotEmpty(item.getStreet())) {
                    ((InputDialog) fragment.progressView).getInputLayout().setHint(item.getStreet());
                }
                ((InputDialog) fragment.progressView).setPositiveAction(new SendMessageDialogCallback(this, spinner, item)
                        , R.string.button_send_message);
                ((InputDialog) fragment.progressView).setNegativeAction(new CancelMessageDialogCallback(this));
                ((InputDialog) fragment.progressView).show();

                //show keyboard
                KeyboardUtils.showKeyboard(fragment.getMainActivity());

                break;

            case PASSWORD:
                // Password variant: the dialog is built with true, and SendPasswordDialogCallback
                // trims the input before sending.
                fragment.progressView = new InputDialog(fragment.getMainActivity(), true);
                ((InputDialog) fragment.progressView).setMessage(item.getDisplayName());
                if (StringUtils.isNotEmpty(item.getStreet())) {
                    ((InputDialog) fragment.progressView).getInputLayout().setHint(item.getStreet());
                }
                ((InputDialog) fragment.progressView).setPositiveAction(new SendPasswordDialogCallback(this, spinner, item)
                        , R.string.button_send_message);
                ((InputDialog) fragment.progressView).setNegativeAction(new CancelPasswordDialogCallback(this));
                ((InputDialog) fragment.progressView).show();

                //show keyboard
                KeyboardUtils.showKeyboard(fragment.getMainActivity());

                break;

            case LOCATION:
                // Fills the same fragment fields as ActionClickListener's LOCATION case, here from
                // the item's department, city and region.
                fragment.pendingFileName = item.getDepartment();
                fragment.pendingMimeType = item.getCity();
                fragment.pendingUrl = item.getRegion();
                fragment.roomId = roomId;
                fragment.requestCurrentLocation();
                break;

            case DATETIMEPICKER:
                fragment.dispatchMenuAction(layout, item);
                break;

            case DATETIMEPICKER_RANGE:
                fragment.showSubmitDialog(item);
                break;

            default:
                ToastUtils.show(fragment.getMainActivity(), R.string.toast_error_talk_menu_not_supported);
                spinner.setSelection(0);
                break;
        }
        // A Spinner reports a selection only when it changes, so resetting to 0 lets the same
        // entry be picked again. The dialog callbacks already hold the item they need.
        spinner.setSelection(0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
