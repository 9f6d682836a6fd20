package com.pelsatix.messenger.view.fragment.muc;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.MucAffiliation;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.service.RoomMessagePage;
import com.pelsatix.messenger.util.CenteredImageSpan;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.Emoticons;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.MentionAutoCompleteTextView;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ScreenUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import kotlin.i1;

import org.springframework.http.HttpStatus;

public final class MucFragment extends BaseFragment
        implements MucMessageService.ReadStateListener, MucMessageService.SummaryListener, MucMessageService.RoomListener,
        MucMessageService.MessageListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {

    static final TaggedLogger LOG = TaggedLogger.forClass(MucFragment.class);
    private static final String SMALL_SIZE = "small";

    private TextView replyMessageText;

    private ConstraintLayout contentContainer;
    private TabLayout emoticonTab;
    private View contentView;
    private View historyLoadingView;
    private View footerView;
    private RecyclerView messageList = null;

    private RelativeLayout animatedPanel;

    private ConstraintLayout replyPanel;
    private ImageButton emoticonButton;

    private boolean keyboardShown;

    private int spanCount;

    String pendingFileName;
    String pendingMimeType;
    String pendingUrl;
    String roomId;

    private Reply replyTarget = null;

    private MucMessageAdapter messageAdapter = new MucMessageAdapter();
    private boolean autoScroll = true;
    private String highlightedMessageId;
    private int baseIndex;
    private HashSet<String> loadedIds = new HashSet<>();
    private boolean unreadPending = false;

    private Transfer room;
    private List<Member2> members;

    private boolean initialLoad = true;

    private MentionAutoCompleteTextView messageInput;

    private boolean loadingFlag = false;
    private boolean spanEnabled = false;

    private Animation fadeAnimation2;
    private com.google.android.gms.location.e_2 locationClient;
    private LocationRequest locationRequest;
    private Timer locationTimer;
    private boolean resumed;
    private com.google.android.gms.location.k locationCallback;
    private Location lastLocation;
    private Location lastLocation2;

    final Handler uiHandler;

    private ViewPager2 emoticonPager;
    private TabLayout stampTabs;
    private ViewPager2 viewPager_;
    private ConstraintLayout stampLayout;

    private ConstraintLayout bottomContainer;
    private String imageUrl;
    private ImageView emojiIcon;

    private TextView replyNameText;

    private boolean enabledFlag = true;
    private boolean active;
    private String currentJid;

    private ViewPreference viewPreference;

    private double latitude;
    private double longitude;

    private boolean emoticonPanelVisible = true;

    private void showInvitees() {
        // The invitee footer is shown only while the current user's own status is INVITED. In any
        // other state it is hidden and nothing below runs.
        MucStatus myStatus = MucStatus.toMucStatus(getArguments().getInt("status"));

        if (MucStatus.INVITED != myStatus) {
            footerView.setVisibility(View.GONE);
            return;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Integer division drops the remainder, so a partial column is never added. If dpToPx(32)
        // gives 96 and dpToPx(64) gives 192, a 1080-pixel width yields (1080 - 96) / 192 = 5
        // columns.
        spanCount = (size.x - ScreenUtils.dpToPx(32)) / ScreenUtils.dpToPx(64);

        footerView.setVisibility(View.VISIBLE);

        Pair<RecyclerViewItem.Type, Object> owner = null;
        List<Pair<RecyclerViewItem.Type, Object>> participants = new ArrayList<>();
        List<Pair<RecyclerViewItem.Type, Object>> invitees = new ArrayList<>();

        // Members whose status is neither JOINED nor INVITED are left out. If several members have
        // the owner level, the last one in the list becomes the owner entry.
        for (Member2 member : members) {
            switch (MucStatus.toMucStatus(member.getScore())) {
                case JOINED:
                    if (member.getLevel() == MucAffiliation.OWNER.getValue()) {
                        owner = new Pair<>(RecyclerViewItem.Type.USER, member);
                    } else {
                        participants.add(new Pair<>(RecyclerViewItem.Type.USER, member));
                    }
                    break;

                case INVITED:
                    if (member.getLevel() == MucAffiliation.OWNER.getValue()) {
                        owner = new Pair<>(RecyclerViewItem.Type.USER, member);
                    } else {
                        invitees.add(new Pair<>(RecyclerViewItem.Type.USER, member));
                    }
                    break;

                default:
                    break;
            }
        }

        // The list order is fixed: the room entry, the owner section, the participants section,
        // then the invitees section. The owner and participants sections always appear, with a
        // description line when they are empty. The invitees section appears only when there are
        // invitees.
        List<Pair<RecyclerViewItem.Type, Object>> items = new ArrayList<>();

        items.add(new Pair<>(RecyclerViewItem.Type.ROOM, showForcePasswordCreate()));

        if (owner != null) {
            // The owner's divider text depends on whether the owner has joined or is still only
            // invited.
            if (((Member2) owner.second).getScore() == MucStatus.INVITED.getValue()) {
                items.add(new Pair<>(RecyclerViewItem.Type.DIVIDER, getString(R.string.muc_divider_owner_invitee)));
            } else {
                items.add(new Pair<>(RecyclerViewItem.Type.DIVIDER, getString(R.string.muc_divider_owner)));
            }

            items.add(owner);
        } else {
            items.add(new Pair<>(RecyclerViewItem.Type.DIVIDER, getString(R.string.muc_divider_owner)));
            items.add(new Pair<>(RecyclerViewItem.Type.DESCRIPTION, getString(R.string.muc_divider_no_owner)));
        }

        items.add(new Pair<>(RecyclerViewItem.Type.DIVIDER, getString(R.string.muc_divider_participants)));

        if (!participants.isEmpty()) {
            items.addAll(participants);
        } else {
            items.add(new Pair<>(RecyclerViewItem.Type.DESCRIPTION, getString(R.string.muc_divider_no_participants)));
        }

        if (!invitees.isEmpty()) {
            items.add(new Pair<>(RecyclerViewItem.Type.DIVIDER, getString(R.string.muc_divider_invitees)));
            items.addAll(invitees);
        }

        GridLayoutManager layout = new GridLayoutManager(getContext(), spanCount);
        InviteeAdapter adapter = new InviteeAdapter(items);

        RecyclerView list = (RecyclerView) footerView.findViewById(R.id.all);
        list.setLayoutManager(layout);
        list.setNestedScrollingEnabled(false);

        // The span lookup gets the same spanCount as the layout manager, so both agree on the
        // column count.
        layout.a(new RecyclerViewItem.GridSpanSizeLookup(adapter, spanCount));

        list.setAdapter(adapter);
        footerView.findViewById(R.id.yes).setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View view) {
                // The room is read again at click time instead of being captured when the footer
                // was built.
                joinRoom(showForcePasswordCreate().getPath(), footerView);
            }
        });

        footerView.findViewById(R.id.no).setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View view) {
                declineInvitation(showForcePasswordCreate().getPath());
            }
        });
    }

    private void deleteRoom() {
        getAsyncQueue().submit(new Runnable() {
            @Override
            public void run() {
                getSettingsService().joinRoom(room.getPath());
            }
        }).onSuccess(new ResultListener<Void>() {
            @Override
            public void onResult(Void consequence) {
                showErrorAndNavigate(R.string.toast_info_muc_deleted);
            }
        }).onError(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                HttpStatus httpStatus;

                // Only RestErrorException statuses are mapped to messages. Other exceptions, apart
                // from NotFoundRestException, fall back to the base handler.
                if (throwable instanceof RestErrorException) {
                    httpStatus = ((RestErrorException) throwable).getHttpStatus();
                } else if (throwable instanceof NotFoundRestException) {
                    getSettingsService().clearRoomUnread(room.getPath());
                    showErrorAndNavigate(R.string.toast_error_muc_removed);
                    return;
                } else {
                    super.handleError(throwable);
                    return;
                }

                switch (httpStatus) {
                    case UNAUTHORIZED:
                        ToastUtils.showError(getContext(), R.string.toast_error_account_expired);
                        break;
                    case FORBIDDEN:
                        ToastUtils.showError(getContext(), R.string.toast_error_muc_delete_restricted);
                        break;
                    // BAD_REQUEST and NOT_FOUND both clear the room's unread state before leaving,
                    // so no stale badge remains for the room.
                    case BAD_REQUEST:
                        getSettingsService().clearRoomUnread(room.getPath());
                        showErrorAndNavigate(R.string.toast_error_muc_already_left);
                        break;
                    case NOT_FOUND:
                        getSettingsService().clearRoomUnread(room.getPath());
                        showErrorAndNavigate(R.string.toast_error_muc_removed);
                        break;
                    default:
                        super.handleError(throwable);
                        break;
                }
            }
        });
    }

    private void loadMembers() {
        // On the first load, the saved cursor is restored and stored messages are shown before the
        // network request. This lets the list fill without waiting for the server.
        if (initialLoad) {
            refreshCursor();
            reloadMessages();
        }

        contentView.setVisibility(View.VISIBLE);

        getAsyncQueue().submit(new Callable<RoomMessagePage>() {
            @Override
            public RoomMessagePage call() throws Exception {
                return getSettingsService().loadLatestMessages(room.getPath());
            }
        }).onSuccess(new ResultListener<RoomMessagePage>() {
            @Override
            public void onResult(RoomMessagePage roomMessagePage) {
                // autoScroll is true only while the server reports more messages than have been
                // loaded so far.
                autoScroll = (roomMessagePage.getLoadedCount() < roomMessagePage.getTotalCount());
                highlightedMessageId = roomMessagePage.getHighlightedMessageId();
                // The server's cursor replaces the restored one only on the first load, and it is
                // saved for the next time the screen opens.
                if (initialLoad) {
                    currentJid = roomMessagePage.getCursor();
                    viewPreference.saveCode(currentJid);
                }

                List<Conversation> conversationList = reloadMessages();
                // The newest message is shown only on refreshes after the first, and only while
                // the keyboard is hidden.
                if (conversationList.size() > 0 && !initialLoad && !keyboardShown) {
                    showMessage(conversationList.get(conversationList.size() - 1));
                }
            }
        }).onError(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                // After a failure, autoScroll depends only on whether a cursor is already known
                // from an earlier load or from the saved preference.
                autoScroll = currentJid != null;

                if (throwable instanceof RestErrorException) {
                    if (((RestErrorException) throwable).getHttpStatus() == HttpStatus.BAD_REQUEST) {
                        getSettingsService().clearRoomUnread(room.getPath());
                        showErrorAndNavigate(R.string.toast_error_muc_removed);
                    }
                } else if (!(throwable instanceof NotFoundRestException)) {
                    super.handleError(throwable);
                }
            }
        }).onFinish(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // initialLoad is cleared here, once the request has finished and the fragment is
                // resumed, so later calls skip the cursor restore.
                contentView.setVisibility(View.GONE);
                initialLoad = false;
            }
        });
    }

    private void loadNextPage() {
        getAsyncQueue().submit(new Callable<RoomMessagePage>() {
            @Override
            public RoomMessagePage call() throws Exception {
                // Each history request continues from the cursor left by the previous page, and
                // the cursor is then advanced to the one the server returns.
                return getSettingsService().loadMessageHistory(room.getPath(), currentJid);
            }
        }).onSuccess(new ResultListener<RoomMessagePage>() {
            @Override
            public void onResult(RoomMessagePage messagePage) {
                autoScroll = (messagePage.getLoadedCount() < messagePage.getTotalCount());
                currentJid = messagePage.getCursor();

                reloadMessages();
                // Scrolling by the number of fetched messages keeps the previously visible message
                // in place after older ones are added.
                scrollToPosition(messagePage.getFetchedCount());
            }
        }).onError(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                // When the server fails, the list is filled from stored messages past the current
                // window instead. The count before and after that load measures how many were
                // added.
                int previousCount = messageAdapter.h();
                loadMessages(baseIndex + previousCount);
                int newCount = messageAdapter.h();

                if (throwable instanceof RestErrorException &&
                        ((RestErrorException) throwable).getHttpStatus() == HttpStatus.BAD_REQUEST) {
                    getSettingsService().clearRoomUnread(room.getPath());
                    showErrorAndNavigate(R.string.toast_error_muc_removed);
                }
                // autoScroll stays on only if local loading added something and the error was not
                // a missing resource.
                autoScroll = !(throwable instanceof NotFoundRestException) && previousCount != newCount;

                // Scrolls by the number of locally added messages. When nothing was added this is
                // 0.
                scrollToPosition(newCount - previousCount);
            }
        }).onFinish(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // The loading indicator and loadingFlag are reset only when the fragment is
                // resumed at completion.
                historyLoadingView.setVisibility(View.GONE);
                loadingFlag = false;
            }
        });
    }

    private void loadStamps() {
        DisposableManager.add(
                io.reactivex.a.g(new io.reactivex.s0.a() {
                    @Override
                    public void run() throws Exception {
                        getNotificationService().fetchStampSet();
                    }
                })
                        .b(io.reactivex.w0.b_2.b())
                        .a(io.reactivex.q0.d.a.a())
                        .c(new ErrorHandlingObserver() {
                            @Override
                            public void onComplete() {
                                setupStampPanel(getView(), 0);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // A missing stamp set turns the stamp panel off for this fragment.
                                // Any other failure still builds the panel, the same way a
                                // successful fetch does.
                                if (throwable instanceof NotFoundRestException) {
                                    emoticonPanelVisible = false;
                                    LOG.info("Stamp set does not exist.");
                                } else {
                                    setupStampPanel(getView(), 0);
                                    LOG.error("Failed to fetch stamp set.", throwable);
                                }
                            }
                        })
        );
    }

    private boolean isMuted() {
        return active;
    }

    private void requestLocation() {
        showLoadingDialog();
        // A new Timer is created on every request because a cancelled Timer cannot schedule tasks
        // again.
        locationTimer = new Timer();
        locationRequest = LocationRequest.Q()
                .i(100)
                .n(500L)
                .m(500L);
        locationCallback = new com.google.android.gms.location.k() {
            @Override
            public void a(LocationResult locationResult) {
                super.a(locationResult);
                lastLocation = locationResult.H();
                setLocation(lastLocation);
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                // resumed records that a fix arrived. Timer.cancel drops the pending timeout
                // unless it has already fired.
                resumed = true;
                locationTimer.cancel();
                hideMainMenu();
                locationClient.a(locationCallback);
                showLocation();
            }
        };
        if (!hasLocationPermission()) {
            requestLocationPermission();
        }
        locationClient.a(locationRequest, locationCallback, null);

        // Give up when no location arrives in time.
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a fix within 8000 ms, the loading state is dismissed and an
                        // error is shown. If a fix raced the timeout, the flag is only reset for
                        // the next request.
                        if (!resumed) {
                            hideMainMenu();
                            ToastUtils.showError(getContext(), R.string.toast_error_get_location);
                            locationClient.a(locationCallback);
                        } else {
                            resumed = false;
                        }
                    }
                });
            }
        }, 8000L);
    }

    private Location getCurrentLocation() {
        return lastLocation2;
    }

    private void hideMentionPanel() {
        // The emoticon views are checked through contentContainer only, since they are set up
        // together with it.
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
            emoticonPager.setVisibility(View.GONE);
            emoticonTab.setVisibility(View.GONE);
        }
    }

    private void hideAnimatedPanel() {
        if (isAnimatedPanelShown()) {
            animatedPanel.startAnimation(fadeAnimation2);
            animatedPanel.setVisibility(View.GONE);
        }
    }

    private void clearReply() {
        replyTarget = null;
        replyPanel.setVisibility(View.GONE);
        replyMessageText.setText("");
        replyNameText.setText("");
    }

    private void closeEmoticonPanel() {
        KeyboardUtils.hideKeyboard(getActivity());
        emoticonButton.setImageResource(R.drawable.ic_emoticon);
        hideMentionPanel();
        hideStampPicker();
    }

    private void hideStampPicker() {
        // stampLayout stays null until the stamp panel has been built, so the other stamp views
        // are touched only after that check.
        if (stampLayout != null) {
            stampLayout.setVisibility(View.GONE);
            viewPager_.setVisibility(View.GONE);
            stampTabs.setVisibility(View.GONE);
        }
    }

    private void clearImagePreview() {
        bottomContainer.setVisibility(View.GONE);
        emojiIcon.setImageBitmap(null);
        emojiIcon.setOnClickListener(null);
        imageUrl = null;
    }

    private void showHideDialog() {
        activeDialog = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_talk_invisible);
        ((ConfirmDialog) activeDialog).setPositiveAction(new kotlin.jvm.r.l<MaterialDialog, i1>() {
            @Override
            public i1 invoke(MaterialDialog materialDialog) {
                // The confirm dialog is closed before the loading dialog opens, so only one dialog
                // is visible while the room is being hidden.
                activeDialog.dismiss2();
                showLoadingDialog();

                DisposableManager.add(
                        io.reactivex.a.g(new io.reactivex.s0.a() {
                            @Override
                            public void run() {
                                getSyncService().hideRoom(room.getPath());
                            }
                        })
                                .b(io.reactivex.w0.b_2.b())
                                .a(io.reactivex.q0.d.a.a())
                                .c(new ErrorHandlingObserver() {
                                    @Override
                                    public void onComplete() {
                                        // The loading state is cleared on both success and
                                        // failure. On success the options menu is rebuilt so it
                                        // shows the room's new state.
                                        hideMainMenu();
                                        getActivity().invalidateOptionsMenu();
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        hideMainMenu();
                                        if (throwable instanceof NotFoundRestException) {
                                            ToastUtils.showError(getContext(), R.string.toast_error_muc_unavailable);
                                        } else if (throwable instanceof NetworkDisconnectedException) {
                                            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                                        } else {
                                            super.onError(throwable);
                                        }
                                    }
                                }));
                return null;
            }
        }, R.string.menu_hide);
        ((ConfirmDialog) activeDialog).show();
    }

    private void invalidateMenu() {
        getActivity().invalidateOptionsMenu();
    }

    private boolean isMentionShown() {
        // The pager is null until the panel is set up, and a missing pager counts as not shown.
        if (emoticonPager == null) {
            return false;
        } else {
            return emoticonPager.getVisibility() == View.VISIBLE;
        }
    }

    private boolean isAnimatedPanelShown() {
        return animatedPanel.getVisibility() == View.VISIBLE;
    }

    private boolean isRoomOwner() {
        // The room is looked up again by oid, and ownership is judged from that copy rather than
        // from the held field.
        Transfer room = getSettingsService().findRoomById(this.room.getOid());
        return getLoginId().equals(room.getMimeType());
    }

    private boolean canManage() {
        return getDeviceService().canManage();
    }

    private boolean isStampPickerShown() {
        if (viewPager_ == null) {
            return false;
        } else {
            return viewPager_.getVisibility() == View.VISIBLE;
        }
    }

    private void refreshCursor() {
        Metric setting = viewPreference.getSetting();
        if (setting != null) {
            currentJid = setting.getCode();
        }
    }

    /**
     * The -1 limit keeps trailing empty strings. So "a/b/" yields "", a value without "/" is
     * returned whole, and "room/nick" yields "nick".
     */
    final String lastPathSegment(String targetJid) {
        String[] parts = targetJid.split("/", -1);
        return parts[parts.length - 1];
    }

    private void sendLocationPostback() {
        Postback postback = new Postback();
        Location location = getCurrentLocation();
        Geocoder geocoder = new Geocoder(getContext());
        List<Address> addresses = new ArrayList<Address>();

        try {
            // The geocoder is asked for at most one address. On IOException the error is logged
            // and the list stays empty.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            LOG.error("Failed get addresses", e);
        }

        // The pending fields set elsewhere in this class are copied into the postback as they are.
        postback.setUrl(pendingFileName);
        postback.setToken(pendingMimeType);
        postback.setData(pendingUrl);

        postback.setMessageId(roomId);
        postback.setUserJid(getLoginId());
        Message2 contactList = getSessionManager().findUser(getLoginId());
        // The sender's name and reading come from the record found for the login id.
        postback.setUserName(contactList.getSubject());
        postback.setUserKana(contactList.getPreview());
        postback.setReplyToJid(getLoginId());
        com.pelsatix.messenger.rest.json.Request.Location locationObj =
                new com.pelsatix.messenger.rest.json.Request.Location();
        com.pelsatix.messenger.rest.json.Request.Address addressObj =
                new com.pelsatix.messenger.rest.json.Request.Address();

        locationObj.setLatitude(location.getLatitude());
        locationObj.setLongitude(location.getLongitude());
        addressObj = fillAddress(addresses.get(0), addressObj);
        addressObj.setCountryCode(addresses.get(0).getCountryCode());
        locationObj.setAddress(addressObj);

        postback.setLocation(locationObj);
        getMessageService().sendPostback(postback);
    }

    private void insertEmoticon(String tag) {
        // spanEnabled is true only while the input text is rewritten below, and it is reset at the
        // end.
        spanEnabled = true;
        int start = messageInput.getSelectionStart();
        int end = messageInput.getSelectionEnd();
        // Both the image span and the caret end 5 characters past the old selection end.
        int cursorPosition = end + 5;
        Editable text = messageInput.getText();
        text.replace(start, end, tag);

        int imageId = Emoticons.getResourceId(tag);
        int imageSize = (int) getContext().getResources().getDimension(R.dimen.emoticon_size_small);
        Drawable drawable = getContext().getDrawable(imageId);
        // The drawable is given an explicit square size, here the small emoticon dimension, before
        // it is wrapped in the span.
        drawable.setBounds(0, 0, imageSize, imageSize);

        text.setSpan(new CenteredImageSpan(drawable), start, cursorPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageInput.setText(text);
        messageInput.setSelection(cursorPosition);
        messageInput.requestFocus();
        spanEnabled = false;
    }

    private void markAsRead() {
        // enabledFlag lets only one read-mark request run at a time. Calls made while one is
        // running are dropped, not queued.
        if (!enabledFlag) {
            return;
        }

        enabledFlag = false;

        getAsyncQueue().submit(new Runnable() {
            @Override
            public void run() {
                Conversation conversation = getSettingsService().getLastMessage(room.getPath());
                // With no last message, nothing is sent, yet the task still completes and
                // unreadPending is cleared.
                if (conversation == null) {
                    return;
                }

                // The message's title value is what is passed to markAsRead as the read mark.
                String timestamp = conversation.getTitle();
                getSettingsService().markAsRead(room.getPath(), timestamp);
            }
        }).onSuccess(new ResultListener<Void>() {
            @Override
            public void onResult(Void o) {
                unreadPending = false;
            }
        }).onFinally(new CompletionListener() {
            @Override
            public void onComplete() {
                // This is reset in onFinally, so a failed request still lets the next call
                // through.
                enabledFlag = true;
            }
        });
    }

    private void renameRoom(String newSubject) {
        getAsyncQueue().submit(new Runnable() {
            @Override
            public void run() {
                getSyncService().updateRoom(newSubject);
            }
        }).onSuccess(new ResultListener<Void>() {
            @Override
            public void onResult(Void consequence) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    private void scrollToLatest() {
        // The scroll is posted so it runs after pending layout. It is skipped if the fragment is
        // no longer resumed or the list is not on screen.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()) {
                    return;
                }

                if (messageList.isShown()) {
                    messageList.m(messageAdapter.h() - 1);
                    hideAnimatedPanel();
                }
            }
        });
    }
}
