/*
 * Routes a tap on an action button in a chat card to the behaviour selected by the contact's
 * action type, but only once the fragment reports a server connection. Most cases hand off to
 * fragment methods. The POSTBACK case runs the postback on an io thread while the card's text
 * view, status view and layout are disabled, then restores them. The POSTBACK_ARGUMENT and
 * PASSWORD cases store a new InputDialog in the fragment's progressView so their dialog callbacks
 * can read its text and dismiss it. Those callbacks and runnables receive this handler and read
 * the card views, contact and media id from its fields.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.MessageFormatter;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Responds to action events on the Chat fragment
 */
class ActionClickHandler extends ClickGuardAltListener {
    /**
     * The fragment whose network state, dialogs and send methods every branch uses; the
     * collaborator classes reach it through this handler.
     */
    final TalkFragment fragment;
    /**
     * Carries the action's data. The last name holds the action type, the department the value to
     * send or format, and the display name the label. The street holds the input hint, and the
     * city and region hold the location and postback extras.
     */
    final ContactCard contact;
    /**
     * The card's label, progress view and clickable container. POSTBACK blanks the label, shows
     * the status view and blocks clicks, and both restore runnables put the display name back.
     */
    final TextView textView;
    final View statusView;
    final LinearLayout layout;
    /**
     * Identifies the message the card belongs to. It is passed with every postback and becomes the
     * fragment's current media id for location requests.
     */
    final String mediaId;

    ActionClickHandler(TalkFragment fragment, ContactCard contact, TextView textView, View statusView,
                       LinearLayout layout, String mediaId){
        this.fragment = fragment;
        this.contact = contact;
        this.textView = textView;
        this.statusView = statusView;
        this.layout = layout;
        this.mediaId = mediaId;
    }

    @Override
    protected void onGuardedClick(View v) {
        // Every action needs the server, so a disconnected state ends the tap with a toast before
        // the type is even read.
        if (fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(fragment.getContext(), R.string.toast_error_server_disconnected);
            return;
        }
        // The type comes from the contact's last name; a type with no case below ends in the
        // default toast.
        switch (MessageAction.Type.getByValue(contact.getLastName())) {
            case MESSAGE:
                // Delegate to the default MESSAGE function
                fragment.sendMessage(contact.getDepartment());
                break;
            case MESSAGE_ARGUMENT:
                // Delegate to the default MESSAGE_ARGUMENT function
                fragment.showInputDialog(contact.getDisplayName(), contact.getStreet(), contact.getDepartment());
                break;
            case DIALOG:
                fragment.showAlertDialog(contact.getDisplayName(), contact.getDepartment(), null);
                break;
            case URL:
                // The logged-in user's stored record and the app preferences go to the formatter,
                // which builds the final link from the template in the department field.
                Message2 message = fragment.getSessionManager().findLocalUser(fragment.getLoginId());
                AppPreferences preferences = fragment.getMainActivity().getAppPreferences();
                String link = MessageFormatter.format(contact.getDepartment(), message, preferences, fragment.getMainActivity());
                // In-app links are opened inside the app, anything else is handed to the system
                if (link.contains("lm:") | link.contains("cm:")) {
                    fragment.getMainActivity().openInternalLink(StringUtils.extractInternalLink(link));
                } else {
                    IntentUtil.viewUri(fragment.getMainActivity(), link);
                }
                break;
            // PostbackAction runs on the io thread and posts its view changes to the main handler.
            // PostbackObserver receives completion or error on the main thread, and both paths
            // restore the card.
            case POSTBACK:
                // Show progress on the button in the card, set its text to blank,
                // and block any other clicks
                DisposableManager.add(Completable.fromAction(new PostbackAction(this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new PostbackObserver(this)));
                break;
            case POSTBACK_ARGUMENT:
                // Stored in progressView so PositiveDialogCallback and NegativeDialogCallback can
                // reach the dialog. The PASSWORD branch below passes true instead of false and
                // wires callbacks that send the text untrimmed.
                fragment.progressView = new InputDialog(fragment.getMainActivity(), false);

                InputDialog dialog = (InputDialog) fragment.progressView;
                dialog.setMessage(contact.getDisplayName());

                // An empty hint leaves the input layout's own hint in place.
                if (StringUtils.isNotEmpty(contact.getStreet())) {
                    dialog.getInputLayout().setHint(contact.getStreet());
                }

                dialog.setPositiveAction(new PositiveDialogCallback(this), R.string.button_send_message);
                dialog.setNegativeAction(new NegativeDialogCallback(this));

                dialog.show();

                // Show the keyboard
                KeyboardUtils.showKeyboard(fragment.getMainActivity());
                break;
            case PASSWORD:
                // Same setup as POSTBACK_ARGUMENT, except for the true flag and the
                // PasswordDialogConfirm / PasswordDialogCancel pair.
                fragment.progressView = new InputDialog(fragment.getMainActivity(), true);

                InputDialog pDialog = (InputDialog) fragment.progressView;
                pDialog.setMessage(contact.getDisplayName());

                if (StringUtils.isNotEmpty(contact.getStreet())) {
                    pDialog.getInputLayout().setHint(contact.getStreet());
                }

                pDialog.setPositiveAction(new PasswordDialogConfirm(this), R.string.button_send_message);
                pDialog.setNegativeAction(new PasswordDialogCancel(this));

                pDialog.show();

                // Show the keyboard
                KeyboardUtils.showKeyboard(fragment.getMainActivity());
                break;
            case LOCATION:
                // Save the variables needed to send a request
                fragment.draftMessage = contact.getDepartment();
                fragment.locationAddress = contact.getCity();
                fragment.locationUrl = contact.getRegion();
                fragment.currentMediaId = mediaId;
                fragment.requestLocation();
                break;
            case DATETIMEPICKER:
                // The layout is passed as the view of the action mode's picker, while the range
                // picker takes only the contact.
                fragment.handleMenuAction(layout, contact);
                break;
            case DATETIMEPICKER_RANGE:
                fragment.showDateRangePicker(contact);
                break;
            // Any type without a case above ends here.
            default:
                ToastUtils.show(fragment.getMainActivity(), R.string.toast_error_talk_menu_not_supported);
        }
    }
}
