/*
 * Turns a tap on a carousel action into work on the owning MucFragment, after first checking that
 * the server is connected. The other classes in this package keep a reference to this listener and
 * read its fields later, when a dialog button is pressed or a queued task runs. Some action types
 * call the fragment directly. POSTBACK submits a PostbackTask to the fragment's async queue, and
 * the argument and password types open an InputDialog whose callbacks queue the postback once text
 * is entered. The view holder's busy state is set before any postback is queued and restored by
 * the completion callbacks.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.CarouselAction;
import com.pelsatix.messenger.dao.CarouselPanelRecord;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.MessageFormatter;
import com.pelsatix.messenger.view.helper.ToastUtils;

/**
 * Handles a tap on a carousel action button. The action's type chooses what runs.
 * Value, label, hint, token and data carry its data, and the record's message id goes with it.
 */
class ActionClickListener extends ClickGuardListener {
    /**
     * The fragment reached through adapter.fragment is the target of every branch below.
     */
    final MucFragment.CarouselAdapter adapter;
    /**
     * Read again when PostbackTask, PostbackDialogTask or PasswordPostbackTask run, not only at
     * tap time.
     */
    final CarouselAction profile;
    /**
     * Its postbackProgress is shown and its panel made unclickable before a postback is queued,
     * and the completion callbacks undo both.
     */
    final MucFragment.CarouselAdapter.CarouselViewHolder holder;
    /**
     * Supplies the message id sent with each postback, and the value stored as the fragment's
     * roomId for LOCATION.
     */
    final CarouselPanelRecord record;

    ActionClickListener(MucFragment.CarouselAdapter adapter, CarouselAction profile, MucFragment.CarouselAdapter.CarouselViewHolder holder, CarouselPanelRecord record) {
        this.adapter = adapter;
        this.profile = profile;
        this.holder = holder;
        this.record = record;
    }

    @Override
    protected void onGuardedClick(View view) {

        // When the state is not SERVER_CONNECTED the tap only shows a toast, so nothing runs and
        // no busy state is set.
        if (adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(adapter.fragment.getContext(), R.string.toast_error_server_disconnected);
            return;
        }

        // The action's raw type is mapped to a MessageAction.Type, and types with no case below
        // reach the default toast.
        MessageAction.Type postbackType = MessageAction.Type.getByValue(profile.getType());
        switch (postbackType) {
            case MESSAGE:
                adapter.fragment.sendMessage(profile.getValue());
                break;

            case MESSAGE_ARGUMENT:
                adapter.fragment.showSendMessageDialog(profile.getLabel(), profile.getHint(), profile.getValue());
                break;

            case DIALOG:
                // Passes null where MenuItemSelectedListener passes its spinner.
                adapter.fragment.showAlertWithSpinner(profile.getLabel(), profile.getValue(), null);
                break;

            case URL:
                // The value goes through MessageFormatter with the local user found for the login
                // id and the app preferences, and the formatted result is opened as a URI.
                Message2 from = adapter.fragment.getSessionManager().findLocalUser(adapter.fragment.getLoginId());
                AppPreferences preferences = adapter.fragment.getMainActivity().getAppPreferences();
                String jump = MessageFormatter.format(profile.getValue(), from, preferences, adapter.fragment.getMainActivity());
                IntentUtil.viewUri(adapter.fragment.getMainActivity(), jump);
                break;

            case POSTBACK:
                // Busy state comes first. ProgressHideCallback restores it on completion, while
                // PostbackErrorCallback only reports the failure.
                holder.postbackProgress.setVisibility(View.VISIBLE);
                holder.panel.setClickable(false);
                adapter.fragment.getAsyncQueue().submitRunnable(new PostbackTask(this))
                        .addFailureListener(new PostbackErrorCallback(this)).addCompletionListener(new ProgressHideCallback(this));
                break;

            case POSTBACK_ARGUMENT:
                // Stored in the shared progressView field because PostbackDialogCallback and
                // CancelPostbackDialogCallback read and dismiss the dialog from there.
                adapter.fragment.progressView = new InputDialog(adapter.fragment.getMainActivity(), false);
                ((InputDialog) adapter.fragment.progressView).setMessage(profile.getLabel());
                // The hint is set only when non-empty, and otherwise the input layout's hint is
                // left as it is.
                if (StringUtils.isNotEmpty(profile.getHint())) {
                    ((InputDialog) adapter.fragment.progressView).getInputLayout().setHint(profile.getHint());
                }
                ((InputDialog) adapter.fragment.progressView).setPositiveAction(new PostbackDialogCallback(this)
                        , R.string.button_send_message);
                ((InputDialog) adapter.fragment.progressView).setNegativeAction(new CancelPostbackDialogCallback(this));
                ((InputDialog) adapter.fragment.progressView).show();

                //show keyboard
                KeyboardUtils.showKeyboard(adapter.fragment.getMainActivity());

                break;

            case PASSWORD:
                // Same flow as POSTBACK_ARGUMENT, but built with true and wired to the password
                // callbacks.
                adapter.fragment.progressView = new InputDialog(adapter.fragment.getMainActivity(), true);
                ((InputDialog) adapter.fragment.progressView).setMessage(profile.getLabel());
                if (StringUtils.isNotEmpty(profile.getHint())) {
                    ((InputDialog) adapter.fragment.progressView).getInputLayout().setHint(profile.getHint());
                }
                ((InputDialog) adapter.fragment.progressView).setPositiveAction(new PasswordPostbackDialogCallback(this)
                        , R.string.button_send_message);
                ((InputDialog) adapter.fragment.progressView).setNegativeAction(new CancelPasswordPostbackDialogCallback(this));
                ((InputDialog) adapter.fragment.progressView).show();

                //show keyboard
                KeyboardUtils.showKeyboard(adapter.fragment.getMainActivity());

                break;

            case LOCATION:
                // These fragment fields are filled from the action and the record before
                // requestCurrentLocation is called. MenuItemSelectedListener fills the same fields
                // from a menu item.
                adapter.fragment.pendingFileName = profile.getValue();
                adapter.fragment.pendingMimeType = profile.getToken();
                adapter.fragment.pendingUrl = profile.getData();
                adapter.fragment.roomId = record.getMessageId();
                adapter.fragment.requestCurrentLocation();
                break;

            case DATETIMEPICKER:
                // toMessageButton turns the action into the item type the spinner menu passes to
                // these fragment methods, and the plain picker also passes the panel view.
                adapter.fragment.dispatchMenuAction(holder.panel, adapter.fragment.toMessageButton(profile));
                break;

            case DATETIMEPICKER_RANGE:
                adapter.fragment.showSubmitDialog(adapter.fragment.toMessageButton(profile));
                break;

            default:
                // Reached for every type without a case above.
                ToastUtils.show(adapter.fragment.getMainActivity(), R.string.toast_error_talk_menu_not_supported);
                break;
        }
    }
}
