package com.pelsatix.messenger.view.chat;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.CustomButton;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.PresenceResources;
import com.pelsatix.messenger.view.SucMentionAutoCompleteTextView;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.dialog.MessageDialog;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.custom.TimePickerFragment;
import com.pelsatix.messenger.view.custom.YearMonthPickerFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingDestinationFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingMessage;
import com.pelsatix.messenger.view.helper.AnimatorHelper;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SnackbarHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.emoticon.EmoticonPagerAdapter;
import com.pelsatix.messenger.view.page.muc.MucDetailArgs;
import com.pelsatix.messenger.view.tag.message.TaggingFragment;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

public final class TalkFragment extends BaseFragment implements
        MessageService.MessageServiceListener,
        UserService.UserListener,
        KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        PresenceService.PresenceListener,
        MessageService.CountProvider,
        TalkMenuAdapter.MenuClickListener {

    private static final String TALK_JID_KEY = "talkJid";

    /* package */
    static final TaggedLogger LOG10 = TaggedLogger.forClass(TalkFragment.class);

    private static boolean feedAnimationPending = false;

    private String talkJid;

    private String draftText;

    private boolean inputChanged;

    private CustomButton sendButton;

    private TextView lastMessageView;

    private boolean isLocationRequesting;

    private ActivityResultLauncher<String> locationPermissionLauncher;

    /* package */ String draftMessage;

    private ImageView galleryIcon;

    private TextView statusText;

    private boolean isKeyboardShown;

    private ImageButton attachButton;

    private ConstraintLayout emoticonArea;

    private ViewPager2 emoticonPager;

    private TabLayout stampTabLayout;

    private TabLayoutMediator emoticonTabMediator;

    private boolean emoticonDrawerOpen = false;

    private RecyclerView messageList = null;

    private MessageAdapter messageAdapter = new MessageAdapter();

    private boolean downloadEnabled = false;

    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders = new HashMap<>();

    private List<String> contactIds;

    private boolean isLastPageReached = false;

    private ImageButton emoticonButton;

    private boolean cancelled;

    private boolean emoticonReady = false;

    private TextView replySenderText;

    private TextView replyMessageText;

    private ConstraintLayout inputLayout;

    private ImageView closeIcon;

    private SucMentionAutoCompleteTextView messageInput;

    private ActivityResultLauncher<String> storagePermissionLauncher;

    private final int pageSize;

    /**
     * Whitespace-only input counts as empty, so "  " leaves the send button disabled.
     */
    private void updateSendButton(String inputText) {
        if (StringUtils.trim(inputText).length() != 0) {
            android.graphics.drawable.Drawable enabledBackground = getContext().getDrawable(R.drawable.ic_send_available);
            sendButton.setBackground(enabledBackground);
            sendButton.setEnabled(true);
        } else {
            android.graphics.drawable.Drawable disabledBackground = getContext().getDrawable(R.drawable.ic_send_unavailable);
            sendButton.setBackground(disabledBackground);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Only a message whose send status is SUCCEEDED can be forwarded. The status comes from the
     * conversation's unread count, and the mime type comes from its color field.
     */
    private boolean canForwardMessage(Conversation conversation) {
        final SendStatus status = SendStatus.toSendStatus(conversation.getUnreadCount());
        if (SendStatus.SUCCEEDED == status) {
            final MimeTypeUtils.MimeType mimeType = MimeTypeUtils.MimeType.getByValue(conversation.getColor());
            // Button, drop-down, carousel and stamp messages fall through to return false. Any
            // other successful message can be forwarded unless it is pinned.
            switch (mimeType) {
                case TEXT_BUTTON_HORIZONTAL:
                case TEXT_BUTTON_VERTICAL:
                case TEXT_DROP_DOWN_BUTTON:
                case TEXT_CAROUSEL:
                case TEXT_STAMP:
                    break;
                default:
                    return !conversation.isPinned();
            }
        }
        return false;
    }

    /**
     * With showGoToAppSetting, the positive button opens this app's system settings page. Without
     * it, the button asks for the location permission again.
     */
    private void showLocationPermissionDialog(final boolean showGoToAppSetting) {
        // The settings version of the dialog is not shown while a location request is still in
        // progress.
        if (showGoToAppSetting && isLocationRequesting) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.c(R.string.dialog_permission_message_location);
        if (showGoToAppSetting) {
            builder.d(R.string.button_settings, new ClickAction() {
                @Override
                protected void performAction() {
                    // The external-launch flag is set before the settings activity starts, as
                    // requestPermission also does before it launches a permission request.
                    getAppContainer().getExternalLaunchState().setLaunching(true);
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    startActivity(i);
                }
            });
        } else {
            builder.d(R.string.button_ok, new ClickAction() {
                @Override
                protected void performAction() {
                    // Request code 1 selects the location branch of requestPermission.
                    requestPermission(1);
                }
            });
        }

        // The dialog is kept in progressDialog and replaces any dialog the field held before.
        progressDialog = builder.a();
        // Tapping outside does not dismiss it, so the user must press the button.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Both arguments must be non-null. They are checked before any state changes.
     */
    public static TalkFragment newInstance(String talkJid, String talkName) {
        ArgumentValidator.checkNotNull(talkJid, TALK_JID_KEY);
        ArgumentValidator.checkNotNull(talkName, "talkName");

        // This flag is static, so creating any instance marks the feed animation as pending for
        // all of them.
        feedAnimationPending = true;

        Bundle args = new Bundle();
        args.putString(TALK_JID_KEY, talkJid);
        args.putString("talkName", talkName);

        TalkFragment fragment = new TalkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /* package */ void showLastMessage(Conversation conversation) {
        if (inputChanged) return;

        if (conversation.isMuted()) return;

        if (getAppContainer().getUserJid().equals(conversation.getSummary()))
            return;

        String messageId = conversation.getSender();
        CharSequence charSequence;
        String receiver = conversation.getReceiver();
        String status = conversation.getStatus();

        // The order of these checks matters. A pinned shake message is formatted as a system
        // message. A message with both a receiver and a status shows the status, and one with a
        // payload shows the stamp label. Anything else shows the body with emoticons applied.
        if (conversation.isPinned() && SystemMessageParser.isShakeMessage(conversation.getSender())) {
            charSequence = getAppContainer().getSystemMessageFormatter().format(getActivity(), messageId);
        } else if (StringUtils.isNotEmpty(receiver) && StringUtils.isNotEmpty(status)) {
            charSequence = buildNameText(draftText, status);
        } else if (StringUtils.isNotEmpty(conversation.getPayload())) {
            charSequence = buildNameText(draftText, getContext().getResources().getString(R.string.new_messages_stamp));
        } else {
            Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), messageId, "small");
            charSequence = buildNameText(draftText, spannable);
        }

        lastMessageView.setText(charSequence);

        showScrollDownButton();

        // Once a last message is shown, the list is treated as having reached its last page.
        isLastPageReached = true;

    }

    /**
     * This handler and the ones like it ignore events for other talks by comparing the sender with
     * talkJid first.
     */
    @Override
    public void onMessageSucceeded(String from, String id) {

        if (!talkJid.equals(from)) return;

        loadMessages();
        scrollToLatestMessage();
    }

    @Override
    public void onMessageReturned(String from, String messageId) {
        if (!talkJid.equals(from)) return;

        ToastUtils.showError(getActivity(), R.string.toast_error_send_message);
        loadMessages();
        scrollToLatestMessage();

    }

    @Override
    public void onReadReceived(String from, String messageId) {
        if (!talkJid.equals(from)) return;

        loadMessages();

    }

    /**
     * Returns without scrolling when the list has no layout manager yet.
     */
    private void scrollToPosition(int index) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
        if (layoutManager == null) return;

        index += layoutManager.N();
        messageList.m(index);

    }

    /**
     * The messages are reloaded before the sent message is read back from storage and previewed.
     */
    @Override
    public void onMessageSent(String from, String messageId) {
        if (!talkJid.equals(from)) return;

        loadMessages();
        Conversation conversation = getStorageService().getMessage(talkJid, messageId);
        showLastMessage(conversation);

        // The user's own messages always scroll to the latest message. Other messages scroll only
        // when the input has been edited, and then the last message is also refreshed.
        if (conversation.getSummary().equals(getLoginId())) {
            scrollToLatestMessage();
        } else if (inputChanged) {
            scrollToLatestMessage();
            refreshLastMessage();
        }

    }

    @Override
    public void onUserRemoved(String userId) {
        if (!talkJid.equals(userId)) return;

        loadProfile();
    }

    /**
     * Code 10 asks for storage read access and code 1 asks for fine location. Any other code only
     * sets the external-launch flag.
     */
    private void requestPermission(int requestCode) {
        getAppContainer().getExternalLaunchState().setLaunching(true);

        if (requestCode == 10) {
            storagePermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (requestCode == 1) {
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    /**
     * A single close button dismisses the dialog. The lambda returns null as the listener's
     * result.
     */
    private void showTextDialog(CharSequence charSequence) {
        progressView = new MessageDialog(getMainActivity());
        ((MessageDialog) progressView).setTitle(charSequence);
        ((MessageDialog) progressView).setNegativeAction(dialog -> {
            progressView.dismiss2();
            return null;
        }, R.string.button_close);
        ((MessageDialog) progressView).show4();
    }

    private void showTimePicker(View view, ContactCard menuItem) {
        // The time is sent as zero-padded hours and minutes, so 9 and 5 give "09:05". The device's
        // timezone at the moment of selection is sent with it.
        TimePickerDialog.OnTimeSetListener timeSetListener = (timePicker, hourOfDay, minute) -> {
            String selectedDate = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
            Params params = new Params();
            params.setTime(selectedDate);
            params.setTimezone(StringUtils.formatTimezone(new Date()));
            sendDateTimeAsync(view, menuItem, params);
        };

        TimePickerFragment timePickerFragment = new TimePickerFragment(timeSetListener,
                menuItem.getCountry(), menuItem.getPostalCode(), menuItem.getWebsite());
        timePickerFragment.show(getActivity().getSupportFragmentManager(), timePickerFragment.getTag());
    }

    /**
     * Copies the fields that forwarding needs: the type from the sort order, the body from the
     * sender, the file id from the receiver, the file name from the status, and the creation time.
     */
    private ForwardingMessage createForwardingMessage(Conversation conversation) {
        ForwardingMessage forwardingMessage = new ForwardingMessage();
        forwardingMessage.setType(conversation.getSortOrder());
        forwardingMessage.setBody(conversation.getSender());
        forwardingMessage.setFileId(conversation.getReceiver());
        forwardingMessage.setFilename(conversation.getStatus());
        forwardingMessage.setTimestamp(conversation.getCreatedAt());

        return forwardingMessage;
    }

    /**
     * Any earlier preview is cleared first, so the reply content never mixes with a previous one.
     */
    private void showReplyPreview(Conversation conversation) {
        clearPreview();
        ImageButton emoticonButton = attachButton;
        if (emoticonButton != null) {
            emoticonButton.performClick();
        }
        // When the sender cannot be found, no preview is filled and the input layout keeps its
        // current visibility.
        Message2 message1 = getSessionManager().getUser(conversation.getSummary());
        if (message1 != null) {
            String name = message1.getSubject();
            fillReplyFromMessage(conversation, name);
            replySenderText.setText(name);

            if (StringUtils.isNotEmpty(conversation.getReceiver())) {
                String color = conversation.getColor();
                // A thumbnail is loaded only when downloads are enabled and the color value is in
                // contactIds. Otherwise the file name is shown as text, and a null contactIds list
                // always falls back to text.
                if (downloadEnabled && contactIds != null && contactIds.contains(color)) {
                    loadImage(conversation.getReceiver(), conversation.getStatus(), closeIcon);
                    replyMessageText.setVisibility(View.GONE);
                    closeIcon.setVisibility(View.VISIBLE);
                } else {
                    replyMessageText.setText(conversation.getStatus());
                    replyMessageText.setVisibility(View.VISIBLE);
                    closeIcon.setVisibility(View.GONE);

                }
            } else {
                String sender = conversation.getSender();
                Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), sender, "small");
                replyMessageText.setText(spannable);
                replyMessageText.setVisibility(View.VISIBLE);
                closeIcon.setVisibility(View.GONE);
            }

            inputLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * The hosting activity must be a MainActivity. The action bar is hidden before the destination
     * picker is added on top.
     */
    public void forwardMessage(Conversation conversation) {
        ForwardingMessage forwardingMessage = createForwardingMessage(conversation);
        getActionBar().hide();

        ForwardingDestinationFragment fragment = ForwardingDestinationFragment.newInstance(forwardingMessage);
        ((MainActivity) getActivity()).addFragment(fragment, 1);
    }

    private void showStampPreview(String t, String talkJid, String id) {
        MucDetailArgs args = MucDetailArgs.newInstance(t, talkJid, id);
        ((MainActivity) getActivity()).replaceFragment(args);
    }

    /**
     * Runs the mute change on the async queue behind a loading dialog.
     */
    private void updateTalkNotification(boolean mute) {
        showLoadingDialog();

        getAsyncQueue()
                .submit(new Runnable() {
                    @Override
                    public void run() {
                        TalkFragment.this.getSyncService().updateNotification(TalkFragment.this.talkJid, mute);
                    }
                })
                .onSuccess(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // Invalidating the options menu makes it redraw with the new notification
                        // state.
                        TalkFragment.this.getActivity().invalidateOptionsMenu();
                    }
                })
                .onFailure(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable error) {
                        // Only not-found and network errors produce a toast here. Other errors get
                        // no message from this handler.
                        if (error instanceof NotFoundRestException) {
                            ToastUtils.showError(getContext(), R.string.toast_error_talk_unopened_failure);
                        } else if (error instanceof NetworkDisconnectedException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                        }
                    }
                })
                .onComplete(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        // Runs after both success and failure.
                        TalkFragment.this.hideMainMenu();
                    }
                });
    }

    /**
     * The order is fixed: the system message is saved, then the message is resent, and only then
     * is the list reloaded.
     */
    public void updateMessage2(Conversation lastMessage) {
        getStorageService().saveSystemMessage(lastMessage.getTitle(), lastMessage.getSummary(), lastMessage.getPreview());
        getStorageService().resendMessage(talkJid, lastMessage);
        loadMessages();
    }

    /**
     * The picker is chosen by the mode stored in the item's company field. Calendar and drumroll
     * modes share one date picker, and unknown modes only show an error toast.
     */
    private void handleMenuAction(View anchor, ContactCard menuItem) {
        MessageAction.Mode mode = MessageAction.Mode.getByValue(menuItem.getCompany());
        switch (mode) {
            case DATE_CALENDAR:
            case DATE_DRUMROLL:
                showDatePicker(anchor, menuItem);
                break;
            case YEAR_MONTH:
                showDatePicker2(anchor, menuItem);
                break;
            case TIME:
                showTimePicker(anchor, menuItem);
                break;
            case DATETIME:
                showInputDialog(menuItem);
                break;
            default:
                ToastUtils.showError(getContext(), R.string.toast_error_talk_menu_not_supported);
                break;
        }
    }

    @Override
    public void onConversationCleared() {
        loadMessages();
    }

    /**
     * A dialog which ask user to confirm the delete action of message
     */
    public void confirmDeleteMessage(Conversation conversation) {
        progressView = new ConfirmDialog(this, R.string.dialog_message_confirm_delete_message);
        ((ConfirmDialog) progressView)
                .setNegativeListener(dialog -> {
                    progressView.dismiss2();

                    getAsyncQueue()
                            .submit(new Runnable() {
                                @Override
                                public void run() {
                                    TalkFragment.this.getStorageService().syncConversation(TalkFragment.this.talkJid, conversation);
                                    TalkFragment.this.getSyncService().updateTalk(TalkFragment.this.talkJid);
                                }
                            })
                            .onSuccess(new ResultListener<Void>() {
                                @Override
                                public void onResult(Void result) {
                                    SnackbarHelper.showSnackbarOnPlaceholder(TalkFragment.this.getActivity(), R.string.snack_message_deleted);
                                    TalkFragment.this.loadMessages();
                                }
                            })
                            .onFailure(new FailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    // A cancelled task is neither logged nor reported to the user.
                                    if (!(throwable instanceof CancellationException)) {
                                        LOG10.error("Failed to Delete Message", throwable);
                                        ToastUtils.showError(TalkFragment.this.getContext(), com.pelsatix.messenger.R.string.toast_error_message_delete_failed);
                                    }
                                }
                            });
                    return null;
                });
        ((ConfirmDialog) progressView).show2();
    }

    private void showSelectionList(String label, List<Category> list) {
        TaggingFragment taggingFragment = TaggingFragment.newInstance(label, list);
        ((MainActivity) getActivity()).addFragment(taggingFragment, 1);
    }

    /**
     * Scrolls to the newest message only when the keyboard was recorded as shown.
     */
    @Override
    public void onKeyboardHidden() {
        if (isKeyboardShown) {
            scrollToLatestMessage();
        }
    }

    private void loadMessages(int count) {
        List<Conversation> messages = getStorageService().getMessagesBefore(talkJid, count);
        messageAdapter.setMessages(messages);
    }

    /**
     * Sends only a year and a month. The day chosen in the picker is ignored.
     */
    private void showDatePicker2(View anchor, ContactCard menuItem) {
        DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, selectedYear, selectedMonth, selectedDay) -> {
            // DatePicker months start at zero, so one is added and the result is padded. For
            // example, month index 8 becomes "09", and the value reads as the year followed by
            // "-09".
            String selectedDate = selectedYear + "-" + (String.format(Locale.getDefault(), "%02d", selectedMonth + 1));
            Params params = new Params();
            params.setDate(selectedDate);
            params.setTimezone(StringUtils.formatTimezone(new Date()));
            sendDateTimeAsync(anchor, menuItem, params);
        };

        YearMonthPickerFragment yearMonthPickerFragment = new YearMonthPickerFragment(dateSetListener,
                menuItem.getCountry(), menuItem.getPostalCode(), menuItem.getWebsite());
        yearMonthPickerFragment.show(getActivity().getSupportFragmentManager(), yearMonthPickerFragment.getTag());
    }

    /**
     * The flag is stored in the cancelled field.
     */
    public void setReadOnly(boolean mute) {
        this.cancelled = mute;
    }

    @Override
    public void onPresenceChanged(String from, Status presence, boolean nightMode) {
        // Presence for other contacts is ignored. Both views fade in again on every change.
        if (talkJid.equals(from)) {
            galleryIcon.setImageResource(PresenceResources.presenceIcon(presence, nightMode));
            statusText.setText(PresenceResources.presenceSubtitle(presence, nightMode));
            AnimatorHelper.playAnimator(getMainActivity(), R.animator.feed_in, galleryIcon);
            AnimatorHelper.playAnimator(getMainActivity(), R.animator.feed_in, statusText);
        }
    }

    @Override
    public void onMessageAdded(String from, String id) {
        if (!talkJid.equals(from)) return;
        loadMessages();
        scrollToLatestMessage();
    }

    @Override
    public void onUsersChanged(Set<String> userIds) {
        // Reloads the profile only when the changed set contains this talk.
        if (!userIds.contains(talkJid)) {
            return;
        }

        loadProfile();
    }

    private void bindViews(View view) {
        emoticonArea = view.findViewById(R.id.emoticonArea);
        emoticonPager = view.findViewById(R.id.viewPagerEmoticon);
        stampTabLayout = view.findViewById(R.id.emoticonTab);
        emoticonButton = view.findViewById(R.id.buttonSwitchKeyboard);


        // Without emoticon support, the button is hidden and none of the emoticon panel is wired
        // up.
        if (!getDeviceService().isEmoticonSupported()) {
            emoticonButton.setVisibility(View.GONE);
        } else {
            emoticonButton.setVisibility(View.VISIBLE);

            // Listener to handle emoticon clicks
            final EmoticonPagerAdapter.OnEmoticonSelectedListener listener = new EmoticonPagerAdapter.OnEmoticonSelectedListener() {
                @Override
                public void onEmoticonSelected(String emoji) {
                    insertEmoticon(emoji);
                }
            };

            // Initialize the adapter
            final EmoticonPagerAdapter emoticonAdapter = new EmoticonPagerAdapter(getContext(), listener);
            emoticonPager.setAdapter(emoticonAdapter);

            // Attach TabLayout with ViewPager2
            emoticonTabMediator = new TabLayoutMediator(stampTabLayout, emoticonPager,
                    (tab, position) -> {
                // Each tab gets a custom view that shows the adapter's icon for that page.
                View view1 = getLayoutInflater().inflate(R.layout.pager_stamp_tab, null);
                ImageView icon = view1.findViewById(R.id.icon);
                icon.setImageResource(emoticonAdapter.getIconResource(position));
                tab.setCustomView(view1);
            });
            // The mediator is attached only after the pager has its adapter, which
            // TabLayoutMediator requires.
            emoticonTabMediator.attach();

            FrameLayout selectInputDelete = view.findViewById(R.id.selectInputDeleteArea);
            selectInputDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A delete key-down event is sent to the input, so the panel removes text the
                    // same way the keyboard's delete key does.
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    messageInput.dispatchKeyEvent(keyEvent);
                }
            });

            emoticonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If either panel is open, both are closed and the keyboard comes back with
                    // focus on the input. Otherwise the keyboard is hidden and a stamp panel
                    // opens.
                    if (isStampPanelVisible() || isStickerPanelVisible()) {
                        // Both branches record whether the input had been edited before the
                        // switch.
                        isKeyboardShown = inputChanged;
                        emoticonButton.setImageResource(R.drawable.ic_emoticon);
                        hideStampPanel();
                        hideStickerPanel();
                        KeyboardUtils.showKeyboard(getActivity());
                        messageInput.requestFocus();
                    } else {
                        isKeyboardShown = inputChanged;
                        KeyboardUtils.hideKeyboard(getActivity());
                        // The first panel variant is used only when the drawer is open and the
                        // emoticons are ready.
                        if (emoticonDrawerOpen && emoticonReady) {
                            showStampPanel();
                        } else {
                            showStampPanel2();
                        }
                    }
                }
            });
        }

    }
}
