/*
 * Handles a tap on a carousel panel button. It checks the server connection, then acts on the
 * CarouselAction's type much as ActionClickHandler does for chat cards, reading type, value,
 * label, hint, token and data from the action. Its POSTBACK case submits RetryPostbackRunnable to
 * the fragment's async queue with failure and completion listeners, and its URL case hands every
 * link to the system. POSTBACK_ARGUMENT and PASSWORD keep a new InputDialog in the fragment's
 * progressView for their callbacks, and the date-time cases turn the action into a button through
 * createButtonFromDao.
 */
package com.pelsatix.messenger.view.chat;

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
 * Handles a click on a talk menu item
 */
class MenuActionHandler extends ClickGuardListener {
    final TalkFragment.CarouselAdapter adapter;
    /**
     * The clicked carousel action. Its type picks the branch, and its value, label, hint, token
     * and data fill the request or dialog.
     */
    final CarouselAction profile;
    /**
     * Owns the panel and the postback progress view that POSTBACK changes before queuing its work.
     * HideProgressCallback receives this handler and so reaches the same holder.
     */
    final TalkFragment.CarouselAdapter.CarouselViewHolder holder;
    /**
     * Supplies the message id that LOCATION stores as the fragment's current media id.
     */
    final CarouselPanelRecord urlRecord;

    MenuActionHandler(TalkFragment.CarouselAdapter adapter, CarouselAction profile,
                      TalkFragment.CarouselAdapter.CarouselViewHolder holder, CarouselPanelRecord urlRecord) {
        this.adapter = adapter;
        this.profile = profile;
        this.holder = holder;
        this.urlRecord = urlRecord;
    }

    @Override
    protected void onGuardedClick(View v) {
        // A disconnected state stops here with a toast, before any view is changed.
        if (adapter.fragment.getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.show(adapter.fragment.getContext(), R.string.toast_error_server_disconnected);
            return;
        }
        // The action type is read from the action's type. Types without a case here fall
        // through to the unsupported-menu toast.
        switch (MessageAction.Type.getByValue(profile.getType())) {
            case MESSAGE:
                // Delegate to the default MESSAGE function
                adapter.fragment.sendMessage(profile.getValue());
                break;
            case MESSAGE_ARGUMENT:
                // Delegate to the default MESSAGE_ARGUMENT function
                adapter.fragment.showInputDialog(profile.getLabel(), profile.getHint(), profile.getValue());
                break;
            case DIALOG:
                adapter.fragment.showAlertDialog(profile.getLabel(), profile.getValue(), null);
                break;
            case URL:
                Message2 message = adapter.fragment.getSessionManager().findLocalUser(adapter.fragment.getLoginId());
                AppPreferences preferences = adapter.fragment.getMainActivity().getAppPreferences();
                // Unlike the chat card handler, the formatted link goes straight to the system
                // with no check for in-app links.
                String link = MessageFormatter.format(profile.getValue(), message, preferences, adapter.fragment.getMainActivity());
                IntentUtil.viewUri(adapter.fragment.getMainActivity(), link);
                break;
            case POSTBACK:
                // The progress view is shown and the panel stops taking clicks on the calling
                // thread, before the runnable is queued.
                holder.postbackProgress.setVisibility(View.VISIBLE);
                holder.panel.setClickable(false);
                // RetryPostbackRunnable does the work on the queue. Failures go to
                // ErrorToastCallback and completion to HideProgressCallback, and each is given
                // this handler.
                adapter.fragment.getAsyncQueue()
                        .submitRunnable(new RetryPostbackRunnable(this))
                        .addFailureListener(new ErrorToastCallback(this))
                        .addCompletionListener(new HideProgressCallback(this));
                break;
            case POSTBACK_ARGUMENT:
                // Kept in progressView so ConfirmSendDialogAction and CancelDialogAction can reach
                // the dialog; the PASSWORD branch sets this flag to true.
                adapter.fragment.progressView = new InputDialog(adapter.fragment.getMainActivity(), false);

                InputDialog dialog = (InputDialog) adapter.fragment.progressView;
                dialog.setMessage(profile.getLabel());

                if (StringUtils.isNotEmpty(profile.getHint())) {
                    dialog.getInputLayout().setHint(profile.getHint());
                }

                dialog.setPositiveAction(new ConfirmSendDialogAction(this), R.string.button_send_message);
                dialog.setNegativeAction(new CancelDialogAction(this));

                dialog.show();

                // Show the keyboard
                KeyboardUtils.showKeyboard(adapter.fragment.getMainActivity());
                break;
            case PASSWORD:
                // Same setup as POSTBACK_ARGUMENT, with the flag set to true and the Alt callbacks
                // wired instead.
                adapter.fragment.progressView = new InputDialog(adapter.fragment.getMainActivity(), true);

                InputDialog pDialog = (InputDialog) adapter.fragment.progressView;
                pDialog.setMessage(profile.getLabel());

                if (StringUtils.isNotEmpty(profile.getHint())) {
                    pDialog.getInputLayout().setHint(profile.getHint());
                }

                pDialog.setPositiveAction(new AltConfirmSendDialogAction(this), R.string.button_send_message);
                pDialog.setNegativeAction(new AltCancelDialogAction(this));

                pDialog.show();

                // Show the keyboard
                KeyboardUtils.showKeyboard(adapter.fragment.getMainActivity());
                break;
            case LOCATION:
                // Save the variables needed to send a request
                adapter.fragment.draftMessage = profile.getValue();
                // Token and data fill the address and URL fields; the message id comes from the
                // panel record, not from the action.
                adapter.fragment.locationAddress = profile.getToken();
                adapter.fragment.locationUrl = profile.getData();
                adapter.fragment.currentMediaId = urlRecord.getMessageId();
                adapter.fragment.requestLocation();
                break;
            // Both date-time cases convert the carousel action into the button object the pickers
            // take, through createButtonFromDao.
            case DATETIMEPICKER:
                // The action mode's picker gets the postback button as its view, while the range
                // picker takes no view.
                adapter.fragment.handleMenuAction(holder.panel, adapter.fragment.createButtonFromDao(profile));
                break;
            case DATETIMEPICKER_RANGE:
                adapter.fragment.showDateRangePicker(adapter.fragment.createButtonFromDao(profile));
                break;
            default:
                ToastUtils.show(adapter.fragment.getMainActivity(), R.string.toast_error_talk_menu_not_supported);
        }
    }
}
