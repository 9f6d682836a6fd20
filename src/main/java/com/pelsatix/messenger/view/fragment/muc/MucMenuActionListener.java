/*
 * Handles a tap on one chat-menu entry (a ContactCard) inside a room screen, running only when the
 * server is connected. The entry's getLastName value picks the action type, and the other
 * ContactCard fields are read as that action's payload. Several actions hand this listener to
 * helper objects (runnables, callbacks and dialog actions), which read its fields. The dialog
 * actions also store the dialog in fragment.progressView so those helpers can reach it.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.MessageFormatter;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;

/**
 * All fields are set once in the constructor and read by the helper classes that receive this
 * listener.
 */
class MucMenuActionListener extends ClickGuardAltListener {

    final MucFragment fragment;

    final ContactCard item;

    final TextView textView;

    final View view;

    final LinearLayout layout;

    final String text;

    MucMenuActionListener(MucFragment fragment, ContactCard item, TextView textView, View view, LinearLayout layout, String text) {
        this.fragment = fragment;
        this.item = item;
        this.textView = textView;
        this.view = view;
        this.layout = layout;
        this.text = text;
    }

    @Override
    protected void onGuardedClick(View v) {
        // Every action needs a live server connection, so the menu does nothing but show an error
        // while disconnected.
        if (fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.showError(fragment.getContext(), R.string.toast_error_server_disconnected);
            return;
        }
        MessageAction.Type actionType = MessageAction.Type.getByValue(item.getLastName());
        switch (actionType) {
            case MESSAGE: {
                fragment.sendMessage(item.getDepartment());
                break;
            }
            case DIALOG: {
                fragment.showAlertWithSpinner(item.getDisplayName(), item.getDepartment(), null);
                break;
            }
            case POSTBACK: {
                // The postback is sent on the fragment's async queue. Failure and completion are
                // reported through helpers that receive this listener.
                fragment.getAsyncQueue()
                        .submitRunnable(new SendPostbackRunnable(this))
                        .addFailureListener(new SendFailureCallback(this))
                        .addCompletionListener(new SendSuccessCallback(this));
                break;
            }
            case POSTBACK_ARGUMENT: {
                // The dialog is kept in fragment.progressView so SendWithTextAction and
                // CancelDialogAction can read and close it. getStreet, when not empty, becomes the
                // input hint.
                fragment.progressView = new InputDialog(fragment.getMainActivity(), false);
                ((InputDialog) fragment.progressView).setMessage(item.getDisplayName());
                if (StringUtils.isNotEmpty(item.getStreet())) {
                    ((InputDialog) fragment.progressView).getInputLayout().setHint(item.getStreet());
                }
                ((InputDialog) fragment.progressView).setPositiveAction(new SendWithTextAction(this), R.string.button_send_message);
                ((InputDialog) fragment.progressView).setNegativeAction(new CancelDialogAction(this));
                ((InputDialog) fragment.progressView).show();
                KeyboardUtils.showKeyboard(fragment.getMainActivity());
                break;
            }
            case PASSWORD: {
                // Same flow as POSTBACK_ARGUMENT, but the InputDialog is built with true and uses
                // the send and dismiss actions instead.
                fragment.progressView = new InputDialog(fragment.getMainActivity(), true);
                ((InputDialog) fragment.progressView).setMessage(item.getDisplayName());
                if (StringUtils.isNotEmpty(item.getStreet())) {
                    ((InputDialog) fragment.progressView).getInputLayout().setHint(item.getStreet());
                }
                ((InputDialog) fragment.progressView).setPositiveAction(new SendDialogAction(this), R.string.button_send_message);
                ((InputDialog) fragment.progressView).setNegativeAction(new DismissDialogAction(this));
                ((InputDialog) fragment.progressView).show();
                KeyboardUtils.showKeyboard(fragment.getMainActivity());
                break;
            }
            case URL: {
                Message2 lm = fragment.getSessionManager().findLocalUser(fragment.getLoginId());
                AppPreferences ap = fragment.getMainActivity().getAppPreferences();
                // The link template in getDepartment is expanded with the local user and app
                // preferences before use.
                String link = MessageFormatter.format(item.getDepartment(), lm, ap, fragment.getMainActivity());
                // App-internal links are handled by the activity itself
                if (link.contains("lm:") | link.contains("cm:")) {
                    fragment.getMainActivity().openInternalLink(fragment.lastPathSegment(link));
                } else {
                    IntentUtil.viewUri(fragment.getMainActivity(), link);
                }
                break;
            }
            case LOCATION: {
                // The payload and the listener's text are stored on the fragment before the
                // location request, so they are available when the location result arrives.
                fragment.pendingFileName = item.getDepartment();
                fragment.pendingMimeType = item.getCity();
                fragment.pendingUrl = item.getRegion();
                fragment.roomId = text;
                fragment.requestCurrentLocation();
                break;
            }
            case MESSAGE_ARGUMENT: {
                fragment.showSendMessageDialog(item.getDisplayName(), item.getStreet(), item.getDepartment());
                break;
            }
            case DATETIMEPICKER: {
                fragment.dispatchMenuAction(layout, item);
                break;
            }
            case DATETIMEPICKER_RANGE: {
                fragment.showSubmitDialog(item);
                break;
            }
            // Any action type not handled above shows an unsupported-menu error.
            default: {
                ToastUtils.showError(fragment.getMainActivity(), R.string.toast_error_talk_menu_not_supported);
                break;
            }
        }
    }
}
