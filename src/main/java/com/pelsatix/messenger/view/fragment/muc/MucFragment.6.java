package com.pelsatix.messenger.view.fragment.muc;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.ErrorCallback;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.ResultCallback;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Attachment;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.UseTimeMessage;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.DisposableRegistry;
import com.pelsatix.messenger.util.Preconditions;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.MentionAutoCompleteTextView;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.custom.YearMonthPickerFragment;
import com.pelsatix.messenger.view.dialog.MessageDialog;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SnackbarHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.emoticon.EmoticonPagerAdapter;
import com.pelsatix.messenger.view.ui.preview.PreviewFragment;
import com.pelsatix.messenger.view.tag.message.TaggingFragment;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener,
    MucMessageService.SummaryListener, MucMessageService.RoomListener, MucMessageService.MessageListener,
    KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {

    private TabLayout emoticonTab;
    private TabLayoutMediator emoticonTabMediator;
    private ViewPager2 emoticonPager;
    private ConstraintLayout stampLayout;
    private TextView emptyText;
    private ViewPager2 viewPager;
    private TabLayout stampTabs;
    private ConstraintLayout contentContainer;
    private String imageUrl;

    @Override
    public void onMessagesCleared(String roomJid) {
        // Clear events for other rooms are ignored.
        if (!roomJid.equals(room.getJid())) {
            return;
        }

        getActivity().r().I();
    }

    public void persistMessage(Conversation message) {
        // The message record is updated before it is saved, and the list is reloaded last so that
        // it reflects both writes.
        getMucMessageService().updateMessage(message.getMessageId(), message.getSenderJid(), message.getTimestamp());
        getMucMessageService().saveMessage(getRoom().getJid(), message);
        reloadMessages();
    }

    private static final String SMALL_SIZE = "small";

    static final TaggedLogger LOG3 = TaggedLogger.forClass(MucFragment.class);

    private final int contentWidth;

    String roomId;
    private Transfer room;

    private int unreadCount;
    private boolean dialogShown = false;
    private boolean resumed;
    private boolean active;
    private boolean hasMore = false;
    private ImageButton emoticonButton;
    private boolean emoticonPanelVisible = true;
    private boolean keyboardShown;
    private boolean loadingFlag = false;

    private RecyclerView messageList = null;
    private MessageAdapter messageAdapter = new MessageAdapter();

    private MentionAutoCompleteTextView messageInput;
    private boolean atBottom;
    private HashSet<String> loadedIds = new HashSet<>();
    Map<String, Member2> memberMap;
    private com.pelsatix.messenger.view.fragment.stamp.StampAdapter stampFragment;
    private TabLayoutMediator bottomTab;

    private void showErrorDialog(CharSequence error) {
        activeDialog = new MessageDialog(getHostActivity());
        ((MessageDialog) activeDialog).setTitle(error);
        ((MessageDialog) activeDialog).setNegativeAction((dialog) -> {
            activeDialog.dismiss();
            return null;
        }, R.string.button_close);
        ((MessageDialog) activeDialog).show();
    }

    // Shows a preview of an incoming message while the list is not scrolled to the bottom.
    void showNewMessagePreview(Conversation message) {
        if (atBottom) {
            return;
        }
        if (message.isRead()) {
            return;
        }
        if (getAppContainer().getUserJid().equals(message.getSenderJid())) {
            return;
        }
        String body = message.getBody();
        String attachmentUrl = message.getAttachmentUrl();
        String attachmentName = message.getAttachmentName();
        CharSequence preview;
        // Shake system messages are formatted without a sender name. Other messages prefer the
        // attachment name, which needs both a URL and a name, then the stamp label, then the
        // rendered body.
        if (message.isSystemMessage() && SystemMessageParser.isShakeMessage(message.getBody())) {
            preview = getAppContainer().getSystemMessageFormatter().format(getActivity(), body);
        } else {
            String senderName = memberMap.get(message.getSenderJid()).getDisplayName();
            preview = StringUtils.hasText(attachmentUrl) && StringUtils.hasText(attachmentName)
                ? formatPreview(senderName, attachmentName)
                : StringUtils.hasText(message.getStampId())
                ? formatPreview(senderName, getContext().getResources().getString(R.string.new_messages_stamp))
                : formatPreview(senderName, EmoticonHelper.render(getActivity(), body, "small"));
        }
        emptyText.setText(preview);
        showNewMessageBar();
        loadingFlag = true;
    }

    private void openPreview(String first, String second, String third) {
        PreviewFragment fragment = PreviewFragment.newInstance(first, second, third);
        ((MainActivity) getActivity()).pushFragment(fragment);
    }

    private void joinRoom(String roomJid, View joinArea) {
        showProgress();
        DisposableRegistry.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // participate runs off the main thread. The observer below runs on the main thread
                // because it touches views and shows toasts.
                getMucMessageService().participate(roomJid);
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).c(new io.reactivex.observers.b_2() {
            @Override
            public void onComplete() {
                // The argument is updated to JOINED so that a fragment rebuilt from its arguments
                // does not show the join area again.
                getArguments().putInt("status", MucStatus.JOINED.getValue());
                // The options menu is rebuilt so that it reflects the new membership.
                getActivity().invalidateOptionsMenu();
                joinArea.setVisibility(View.GONE);
                initRoom(roomJid);
                hideProgress();
            }

            @Override
            public void onError(Throwable error) {
                if (error instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) error).getHttpStatus();
                    switch (httpStatus) {
                        // BAD_REQUEST and NOT_FOUND drop the room locally and leave the screen.
                        // UNAUTHORIZED only shows a toast and keeps the room.
                        case BAD_REQUEST:
                            getMucMessageService().removeRoom(roomJid);
                            ToastUtils.showToast(getActivity(), R.string.toast_error_muc_already_left);
                            getActivity().r().I();
                            break;
                        case UNAUTHORIZED:
                            ToastUtils.showToast(getContext(), R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getMucMessageService().removeRoom(roomJid);
                            ToastUtils.showToast(getActivity(), R.string.toast_error_muc_removed);
                            getActivity().r().I();
                            break;
                        default:
                            LOG3.error("mucParticipate", error);
                            ToastUtils.showErrorToast(getContext(), R.string.unknown);
                            break;
                    }
                } else if (error instanceof NotFoundRestException) {
                    getMucMessageService().removeRoom(roomJid);
                    ToastUtils.showToast(getActivity(), R.string.toast_error_muc_removed);
                    getActivity().r().I();
                } else {
                    ToastUtils.showConnectionError(getContext());
                }
                // The progress indicator is hidden on every error path, including unmapped
                // statuses and connection errors.
                hideProgress();
            }
        }));
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void confirmDeleteMessage(Conversation message) {
        activeDialog = new ConfirmDialog(this, R.string.dialog_message_confirm_delete_message);
        ((ConfirmDialog) activeDialog).setNegativeListener((dialog) -> {
            activeDialog.dismiss();
            // exec delete message
            String roomJid = room.getJid();
            getAsyncQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // The delete and the room refresh run in this order on the async queue.
                    // Success is reported only after both have finished.
                    getMucMessageService().deleteMessage(roomJid, message);
                    getSyncService().refreshRoom(roomJid);
                }
            }).done(new ResultCallback<Void>() {
                @Override
                public void onResult(Void unused) {
                    SnackbarHelper.showSnackbarOnView((MainActivity) getContext(), messageList,
                        R.string.snack_message_deleted);
                    reloadMessages();
                }
            }).fail(new ErrorCallback() {
                @Override
                public void onFailure(Throwable error) {
                    // A cancelled task is dropped silently. Only real failures are logged and
                    // shown.
                    if (!(error instanceof CancellationException)) {
                        LOG3.error("Failed to Delete Message", error);
                        ToastUtils.showToast(getContext(), R.string.toast_error_message_delete_failed);
                    }
                }
            });
            return null;
        });
        ((ConfirmDialog) activeDialog).show();
    }

    private void dispatchMenuAction(View view, ContactCard actionModel) {
        // Both date modes share one picker. DATETIME opens the submit dialog, and any unknown mode
        // only shows a toast.
        switch (MessageAction.Mode.getByValue(actionModel.getCompany())) {
            case DATE_CALENDAR:
            case DATE_DRUMROLL:
                showDatePicker(view, actionModel);
                break;
            case YEAR_MONTH:
                showYearMonthPicker(view, actionModel);
                break;
            case DATETIME:
                showSubmitDialog(actionModel);
                break;
            case TIME:
                showTimePicker(view, actionModel);
                break;
            default:
                ToastUtils.showToast(getContext(),
                    R.string.toast_error_talk_menu_not_supported);
                break;
        }
    }

    private void showMembers(String name, List<Category> members) {
        TaggingFragment fragment = TaggingFragment.newInstance(name, members);
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    public static MucFragment newInstance(String roomJid, MucStatus status) {
        // roomJid must be non-null, and status must be non-null too, because its value is read
        // right away.
        Preconditions.checkNotNull(roomJid, "roomJid");
        Bundle arguments = new Bundle();
        arguments.putString("roomJid", roomJid);
        arguments.putInt("status", status.getValue());
        arguments.putString("PREVIOUS", "muc");

        MucFragment fragment = new MucFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Returns true when the plan has unlimited members. Returns false, and stores a snackbar, when
     * the company member count is exactly 2.
     */
    boolean checkMemberLimit(long companyPlanId) {
        if (getNetworkService().hasUnlimitedMembers()) {
            return true;
        }
        if (getMucMessageService().getCompanyMembers(companyPlanId).size() == 2) {
            snackbar = SnackbarHelper.createSnackbar(getHostActivity(), R.string.snack_room_members_number_restrict);
            return false;
        }
        return true;
    }

    void loadMemberProfile(InviteeAdapter.RoomInvitationViewHolder holder) {
        getAsyncQueue().submit(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                return getProfileService().fetchProfile(getRoom().getJid());
            }
        }).done(new ResultCallback<Profile>() {
            @Override
            public void onResult(Profile profile) {

                loadAvatar(getRoom().getJid(), holder.avatar,
                    ProfileImage.Size.LARGE.getValue(),
                    R.drawable.ic_row_room);

                // The comment is hidden when empty, so a reused holder never keeps a previous
                // profile's comment.
                holder.title.setText(profile.getName());
                if (StringUtils.isNotEmpty(profile.getComment())) {

                    final String formattedText = getAppContainer().getProfileCommentFormatter().
                        format(getActivity(), profile.getComment());
                    SpannableStringBuilder builder = new SpannableStringBuilder().
                        append(formattedText);
                    Spannable content = StringUtils.linkify(getContext(),
                        builder, holder.comment);

                    holder.comment.setVisibility(View.VISIBLE);
                    holder.comment.setText(content);
                } else {
                    holder.comment.setVisibility(View.GONE);
                }

            }
        }).fail(new ErrorCallback() {
            @Override
            public void onFailure(Throwable error) {
                LOG3.error("error", error);
            }
        });
    }

    @Override
    public void onMembersChanged(String roomJid, List<String> memberJids) {
        // Member changes for other rooms are ignored. Members are reloaded before messages and the
        // header are refreshed.
        if (!room.getJid().equals(roomJid)) {
            return;
        }
        loadMembers();
        reloadMessages();
        refreshHeader();
        checkMemberLimit(getRoom().getCompanyId().longValue());
    }

    @Override
    public void onKeyboardHidden() {
        if (keyboardShown) {
            scrollToLatest();
        }
    }

    private void loadMessages(int offset) {
        List<Conversation> messages = getMucMessageService().findMessagesByOffset(
            room.getJid(), offset);
        // The adapter's content is replaced by the page at this offset, not appended to it.
        messageAdapter.setMessages(messages);
    }

    private void showYearMonthPicker(View view, ContactCard actionModel) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear comes from DatePickerDialog and is zero-based, so it is shifted by
                // one and zero-padded to two digits. For example, monthOfYear 8 gives "09", so the
                // value sent is the year, a dash and "09".
                String date = year + "-" + String.format(Locale.getDefault(), "%02d", (monthOfYear + 1));
                Params param = new Params();
                param.setDate(date);
                // The timezone is taken from the current moment, not from the picked month, so the
                // offset matches when the choice is sent.
                param.setTimezone(StringUtils.toTimezone(new Date()));
                sendPostbackWithParams(view, actionModel, param);
            }
        };

        YearMonthPickerFragment local = new YearMonthPickerFragment(listener,
            actionModel.getCountry(), actionModel.getPostalCode(), actionModel.getWebsite());

        local.show(getActivity().r(), local.getTag());
    }

    private void bindViews(View rootView) {
        contentContainer = rootView.findViewById(R.id.emoticonArea);
        emoticonPager = rootView.findViewById(R.id.viewPagerEmoticon);
        emoticonTab = rootView.findViewById(R.id.emoticonTab);
        emoticonButton = rootView.findViewById(R.id.buttonSwitchKeyboard);

        // With emoticons disabled, the button is hidden and setup stops here. The emoticon pager,
        // the delete area and the button click are then never wired.
        if (!getDeviceService().isEmoticonEnabled()) {
            emoticonButton.setVisibility(View.GONE);
            return;
        }
        emoticonButton.setVisibility(View.VISIBLE);
        EmoticonPagerAdapter.OnEmoticonSelectedListener emoticonSelectedListener =
            new EmoticonPagerAdapter.OnEmoticonSelectedListener() {
                @Override
                public void onEmoticonSelected(String text) {
                    insertEmoticon(text);
                }
            };

        EmoticonPagerAdapter adapter = new EmoticonPagerAdapter(getContext(),
            emoticonSelectedListener);

        emoticonPager.setAdapter(adapter);
        emoticonTabMediator = new TabLayoutMediator(emoticonTab, emoticonPager, (tabItem, position) -> {
            View itemView = getLayoutInflater().inflate(R.layout.pager_stamp_tab, null);
            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(adapter.getIconResource(position));
            tabItem.a(itemView);
        });
        emoticonTabMediator.a();


        ((FrameLayout) rootView.findViewById(R.id.selectInputDeleteArea)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting through a DEL key event lets the input handle removal as a backspace at
                // the cursor.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                messageInput.dispatchKeyEvent(event);
            }
        });

        emoticonButton.setOnClickListener((v) -> {

            // With the mention or stamp panel open, the button returns to the keyboard. Otherwise
            // it hides the keyboard and opens the sticker panel only when stamps are enabled and
            // available.
            if (isMentionShown() || isStampPickerShown()) {
                // keyboardShown remembers whether the list was at the bottom, so onKeyboardHidden
                // scrolls to the latest message only in that case.
                keyboardShown = atBottom;
                emoticonButton.setImageResource(R.drawable.ic_emoticon);
                hideMentionPanel();
                hideStampPicker();
                KeyboardUtils.showKeyboard(getActivity());
                messageInput.requestFocus();
            } else {
                keyboardShown = atBottom;
                KeyboardUtils.hideKeyboard(getActivity());
                if (hasMore && emoticonPanelVisible) {
                    showStickerPanel();
                } else {
                    showInputPanel();
                }
            }
        });
    }

    private void setupStampPanel(View rootView, int defaultStampTab) {
        // The stamp panel is built only when hasMore is set. Otherwise its views and listeners
        // stay unbound.
        if (!hasMore) {
            return;
        }
        List<Attachment> pair = getNotificationService().getStampPacks();

        // When CollectionUtils.c is true for the packs, emoticonPanelVisible is cleared. The
        // switch button then opens the input panel instead of a sticker panel that was never
        // built.
        if (CollectionUtils.c(pair)) {
            emoticonPanelVisible = false;
            return;
        }

        stampLayout = rootView.findViewById(R.id.stampArea);
        viewPager = rootView.findViewById(R.id.viewPagerStamp);
        stampTabs = rootView.findViewById(R.id.stampTab);
        final ImageButton emoticonButton = rootView.findViewById(R.id.buttonSwitchEmoticon);
        final ImageButton stampButton = rootView.findViewById(R.id.buttonSwitchStamp);

        stampButton.setVisibility(View.VISIBLE);
        stampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMentionPanel();
                showStickerPanel();
            }
        });
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStampPicker();
                showInputPanel();
            }
        });

        final com.pelsatix.messenger.view.fragment.stamp.StampAdapter.StampClickListener stampSelectedListener =
            new com.pelsatix.messenger.view.fragment.stamp.StampAdapter.StampClickListener() {
                @Override
                public void onStampTapped(Stamp stamp,
                                          com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter.StampImageViewHolder holder) {
                    // A tap on a stamp whose id differs from imageUrl only selects it. A second
                    // tap on the stamp matching imageUrl sends it.
                    if (!stamp.getId().equals(imageUrl)) {
                        selectStamp(stamp, holder);
                    } else {
                        sendStamp(stamp.getId(), holder);
                    }


                }

                @Override
                public void onStampDoubleTapped(
                    Stamp stamp, com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter.StampImageViewHolder holder) {
                    // A double tap sends at once, so any pending reply and image preview are
                    // cleared first and do not go out with the stamp.
                    clearReply();
                    clearImagePreview();
                    sendStamp(stamp.getId(), holder);
                }
            };
        stampFragment
            = new com.pelsatix.messenger.view.fragment.stamp.StampAdapter(getContext(), pair, stampSelectedListener);
        // Here dialogShown means stamp history exists. It decides whether tab 0 is the history
        // tab, so it must be set before the mediator below is attached, because the tab callback
        // reads it.
        dialogShown = !CollectionUtils.c(getNotificationService().getStampHistory());
        viewPager.setAdapter(stampFragment);
        bottomTab = new TabLayoutMediator(stampTabs, viewPager, (tab, position) -> {

            View itemView = getLayoutInflater().inflate(R.layout.pager_stamp_tab, null);
            Bitmap bmp = null;
            // With history present, every pack tab sits one place to the right. For example,
            // position 3 shows pair.get(2), and position 0 has no pack. Without history, the
            // position indexes pair directly.
            if (dialogShown) {
                if (position > 0) {
                    Attachment attachment = pair.get(position - 1);
                    bmp = BitmapFactory.decodeByteArray(attachment.getData(), 0, attachment.getData().length);
                }
            } else {
                Attachment entry = pair.get(position);
                bmp = BitmapFactory.decodeByteArray(entry.getData(), 0, entry.getData().length);
            }
            // A null bitmap means either the history tab or pack data that BitmapFactory could not
            // decode. Only position 0 with history gets the history icon; any other failure falls
            // back to the emoticon icon.
            if (bmp == null) {
                if (dialogShown && position == 0) {
                    ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_history);
                } else {
                    ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_emoticon);
                }
            } else {
                ((ImageView) itemView.findViewById(R.id.icon)).setImageBitmap(bmp);
            }
            tab.a(itemView);
        });
        bottomTab.a();
        // requireNonNull throws if defaultStampTab has no tab. When history exists, index 0 is the
        // history tab, not the first pack.
        Objects.requireNonNull(stampTabs.a(defaultStampTab)).n();

    }

    private void checkUseTime(String roomJid, RestCallback callback) {
        DisposableRegistry.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getUseTimeService().verify(roomJid);
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).c(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onError(Throwable error) {
                // onFailed is reported for every error before anything else. After a WARNING, the
                // forwarded onComplete can still fire later, so callers must accept onFailed
                // followed by onComplete.
                callback.onFailed();
                if (error instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) error).getHttpStatus();
                    switch (httpStatus) {
                        case FORBIDDEN:
                            try {
                                String errorResponseString = ((RestErrorException) error).getErrorResponseString();
                                // A FORBIDDEN response carries a JSON body. It is parsed as
                                // UseTimeMessage to choose between a warning the user may accept
                                // and a blocking error dialog.
                                UseTimeMessage message = new ObjectMapper()
                                    .readValue(errorResponseString, UseTimeMessage.class);
                                switch (message.getEnumType()) {
                                    case WARNING:
                                        MucFragment.this.showUseTimeWarning(new RestCallback() {
                                            @Override
                                            public void onComplete() {
                                                callback.onComplete();
                                            }

                                            @Override
                                            public void onFailed() {}
                                        }, message.getError().getMessage());
                                        break;
                                    case ERROR:
                                        MucFragment.this.showErrorDialog((CharSequence) message.getError().getMessage());
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            } catch (IOException parseError) {
                                LOG3.error("Failed to Check UseTime.", error);
                                ToastUtils.showConnectionError(context);
                                break;
                            }
                        // Every other status, and every non-REST error, goes to the default
                        // ErrorHandlingObserver handling.
                        default:
                            super.onError(error);
                            break;
                    }
                } else {
                    super.onError(error);
                }
            }
        }.bind(this, getAppContainer())));
    }

}
