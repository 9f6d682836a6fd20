package com.pelsatix.messenger.view.chat;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.User;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.service.EmoticonNotEnabledException;
import com.pelsatix.messenger.service.FileDisabledException;
import com.pelsatix.messenger.service.FileSendingNotAvailableException;
import com.pelsatix.messenger.service.MessageForbiddenWordException;
import com.pelsatix.messenger.service.MessageMaxLengthException;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.RoomMessagePage;
import com.pelsatix.messenger.service.TalkResult;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.SucMentionAutoCompleteTextView;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import org.springframework.util.CollectionUtils;

/**
 * Chat screen for one talk (talkJid). It sends and pages messages, opens a reply preview when a
 * row is swiped left, shows the stamp panel, and fetches the device location for sharing.
 */
public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener, UserService.UserListener,
    KeyboardEventLinearLayout.OnKeyboardVisibilityListener, PresenceService.PresenceListener, MessageService.CountProvider,
    TalkMenuAdapter.MenuClickListener {

    static final TaggedLogger LOG = TaggedLogger.forClass(TalkFragment.class);

    private AppPreferences chatSession;

    private String talkJid;

    private User currentUser;

    private HashSet<UserItem> expandedMessages;

    private ViewPager2 bottomPager;

    private TabLayout bottomTabs;

    private ConstraintLayout stampContainer;

    final Handler mainHandler;

    private TalkDateFormatter dateFormatter;

    private ConstraintLayout inputLayout;

    private TextView replySenderText;

    private TextView replyMessageText;

    private Reply replyTarget = null;

    private boolean emoticonDrawerOpen = false;

    private SucMentionAutoCompleteTextView messageInput;

    private ImageButton attachButton;

    private View loadingView;

    private View emptyView;

    private String exportFileName;

    private FileRestService.FileContent downloadTask;

    private String downloadFileId;

    private RecyclerView messageList = null;

    private final int locationRequestCode;

    private FusedLocationProviderClient locationClient;

    private LocationCallback locationCallback;

    private ViewPreference viewPreference;

    private MessageAdapter messageAdapter = new MessageAdapter();

    private boolean hasMentions = false;

    String locationUrl;

    String locationLabel;

    private boolean autoScroll = true;

    private boolean autoLoad = true;

    private boolean downloadEnabled = false;

    private HashSet<String> pendingMessageIds = new HashSet<>();

    private boolean isLoadingHistory = false;

    private boolean isAutoScrollEnabled = true;

    private boolean isLastPageReached = false;

    private boolean isKeyboardShown;

    private boolean inputChanged;

    private ThrottleGuard throttleGuard;

    private Timer myTimer;

    private double latitude;

    private double longitude;

    private Location lastKnownLocation;

    private ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher;

    private boolean isLocationReceived;

    private LocationRequest locationRequest;

    private boolean canReply = false;

    private boolean hasGroupOwner = false;

    private final int defaultTab;

    private List<String> contactIds;

    private ImageButton emoticonButton;

    private boolean emoticonReady = false;

    private int messageOffset;

    private int halfScreenWidth;

    private String currentCategory;

    private String highlightedMessageId;

    private boolean syncing;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chatSession = getMainActivity().getContactService();
        emoticonReady = chatSession.isStampPanelOpen();
        emoticonDrawerOpen = getNetworkService().isStampEnabled();
        // The stamp set is fetched only when the device supports stamps and the network setting
        // enables them.
        if (getDeviceService().isStampAvailable() && emoticonDrawerOpen) {
            loadStampSet();
        }
        setUpCustomActionBar();
        deleteMessage(talkJid);
        loadTalkUser();
        updateFileButton();

        // One page size. It is used as the step for the local fallback when loading older messages
        // fails.
        messageOffset = getNetworkService().getPageSize();
        // Preference key scoped to this talk
        String preferenceKey = "suc#" + talkJid;
        // ThrottleGuard and ViewPreference share one key per talk, so their state is kept apart
        // for each conversation. For example, talkJid "room1" gives "suc#room1".
        throttleGuard = new ThrottleGuard(getAppContainer(), preferenceKey);
        throttleGuard.register("fetchLatestMessages", 60);
        viewPreference = new ViewPreference(getAppContainer(), preferenceKey);
        messageList.setAdapter(messageAdapter);
        messageList.a(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                          int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }


            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView,
                          int dx,
                          int dy) {

                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.N();

                // canScrollVertically(1) is false once the list is at the bottom. The last message
                // is refreshed there only after the last page has been reached.
                if (!recyclerView.canScrollVertically(1)) {
                    inputChanged = true;
                    hideScrollDownButton();
                    if (isLastPageReached) {
                        refreshLastMessage();
                    }
                } else {
                    inputChanged = false;
                }

                // Pages older history only when the first load is done, no page is in flight, and
                // more history exists. Setting isLoadingHistory first keeps repeated scroll events
                // from starting parallel loads.
                if (!isAutoScrollEnabled && !isLoadingHistory && autoScroll && totalItemCount == 0 && visibleItemCount != 0) {
                    isLoadingHistory = true;
                    loadingView.setVisibility(View.VISIBLE);
                    loadOlderMessages();

                }
            }
        });

        Drawable icon = ContextCompat.c(getContext(), R.drawable.ic_reply);

        // Swipe left to reply

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public void a(@NonNull Canvas canvas,
                          @NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          float dX,
                          float dY,
                          int actionState,
                          boolean isCurrentlyActive) {

                int position = viewHolder.f();
                Conversation currentMsg = messageAdapter.getMessage(position);

                // A row that has returned to rest is drawn by the default code alone, without the
                // reply icon.
                if (dX == 0f && !isCurrentlyActive) {
                    super.a(canvas, recyclerView, viewHolder, dX, dY, actionState, false);
                    return;
                }


                // 1 is ItemTouchHelper.ACTION_STATE_SWIPE, so nothing is drawn for drag or idle
                // states.
                if (1 == actionState) {
                    int iconMarginHorizontal = 0;
                    View itemView = viewHolder.itemView;

                    // The icon's left edge depends on the row layout. Own messages use the right
                    // avatar's left edge. Downloadable attachments whose content type is in
                    // contactIds use the image's right edge plus one icon width. All others use
                    // the body's right edge plus one icon width. For example, a body right edge of
                    // 400 and an icon width of 48 gives left 448 and right 496.
                    if ((getLoginId().equals(currentMsg.getSenderId()))) {
                        iconMarginHorizontal += itemView.findViewById(R.id.avatarIconRight).getLeft();
                    } else if ((currentMsg.getAttachment() != null && downloadEnabled) && contactIds != null && contactIds.contains(currentMsg.getContentType())) {

                        iconMarginHorizontal += itemView.findViewById(R.id.imageViewContent).getRight();
                        iconMarginHorizontal += icon.getIntrinsicWidth();
                    } else {
                        iconMarginHorizontal += itemView.findViewById(R.id.messageBody).getRight();
                        iconMarginHorizontal += icon.getIntrinsicWidth();

                    }
                    int iconRight = iconMarginHorizontal + icon.getIntrinsicWidth();
                    // Centres the icon vertically in the row. For example, top 100, height 200 and
                    // icon height 48 gives 100 + 76 = 176, with the bottom at 224.
                    int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                    int iconBottom = iconTop + icon.getIntrinsicHeight();
                    icon.setBounds(iconMarginHorizontal, iconTop, iconRight, iconBottom);
                    icon.draw(canvas);

                    // The row moves a sixth of the finger distance, so a 300 px swipe shifts it 50
                    // px.
                    super.a(canvas, recyclerView, viewHolder, dX / 6, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void b(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.f();
                Conversation msg = messageAdapter.getMessage(position);

                messageAdapter.h(viewHolder.f());
                showReplyPreview(msg);
            }

            @Override
            public int g(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.f();
                // Row 0 skips the forward check and keeps the default swipe flags. Returning 0
                // disables swiping for rows that cannot be forwarded.
                if (position > 0) {
                    Conversation msg = messageAdapter.getMessage(position);
                    // Verify if message can be forwarded
                    if (!canForwardMessage(msg)) {
                        return 0;
                    }
                }
                return super.g(recyclerView, viewHolder);
            }

            @Override
            public boolean b(@NonNull RecyclerView recyclerView,
                             @NonNull RecyclerView.ViewHolder viewHolder,
                             @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(messageList);
        scrollToLatestMessage();

        dateFormatter = new TalkDateFormatter(getActivity());
        dateFormatter.updateBoundaries();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Half the display width. For example, a width of 1080 gives 540.
        halfScreenWidth = size.x / 2;
        canReply = getNetworkService().canReply();
        hasGroupOwner = getVersionService().hasGroupOwner();
    }

    final void sendMessage(String messageText) {
        // The input is cleared before validation, so each rejection below must put the text back.
        messageInput.setText(null);

        // Blank is judged on the normalized text, so input of only whitespace counts as empty.
        String text = StringUtils.normalize(messageText);
        Spannable spannableText = EmoticonHelper.applyEmoticons(getActivity(), text, "small");
        if (StringUtils.isBlank(text)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_empty);
            messageInput.setText(spannableText); // Restore
            return;
        }

        try {
            getDeviceService().validateMessage(text);
        } catch (MessageMaxLengthException e) {
            String message = getString(R.string.toast_error_message_max_length, e.getMaxLength());
            ToastUtils.showErrorText(getActivity(), message);
            messageInput.setText(spannableText); // Restore
            return;
        } catch (MessageForbiddenWordException e) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_forbidden_word);
            messageInput.setText(spannableText); // Restore
            return;
        } catch (EmoticonNotEnabledException e) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_emoticon_not_enabled);
            messageInput.setText(spannableText); // Restore
            return;
        }

        if (!CollectionUtils.c(expandedMessages)) {
            Matcher m = StringUtils.SHORT_TAG_PATTERN.matcher(text);
            if (!m.find()) {
                // There are no short tags, so clear expandedMessages.
                expandedMessages.clear();
            } else {
                Matcher atmMatcher = StringUtils.MENTION_PATTERN.matcher(text);
                m.reset();
                while (m.find()) {
                    // The mention search starts at the last character of each short tag. Indices
                    // from text are applied to spannableText, so this holds only while
                    // applyEmoticons keeps character offsets unchanged. start() + 1 drops the
                    // leading mention character.
                    if (atmMatcher.find(m.end() - 1)) {
                        // Map string position in Span object
                        String atm = spannableText.subSequence(atmMatcher.start() + 1, atmMatcher.end()).toString();
                        if (atm.startsWith(currentUser.getSubject())) {
                            hasMentions = true;
                        }
                    }
                }
                if (!hasMentions) {
                    // There are short tags, but there are no mentions for sender, so clear
                    // expandedMessages.
                    expandedMessages.clear();
                }
            }
        }

        DisposableManager.add(Completable
            .fromAction(new Action() {
                @Override
                public void run() {
                    // hasMentions and replyTarget are read when the action runs, not when
                    // sendMessage was called.
                    getStorageService().sendMessage(talkJid, text, hasMentions, replyTarget,
                        null);
                }
            })
            .b(Schedulers.b())
            .a(AndroidSchedulers.mainThread())
            .c(new ErrorHandlingObserver() {
                @Override
                public void onComplete() {
                    // Mention state and the reply preview are cleared only after a successful
                    // send. On failure the reply target stays set, but the typed text is not
                    // restored.
                    if (!CollectionUtils.c(expandedMessages)) {
                        expandedMessages.clear();
                        hasMentions = false;
                    }
                    if (replyTarget != null) {
                        replyTarget = null;
                        inputLayout.setVisibility(View.GONE);
                        replyMessageText.setText("");
                        replySenderText.setText("");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // An authorization failure gets its own resend message. All other errors go to
                    // the default handler.
                    if (e instanceof XMPPNotAuthorizedException) {
                        ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                    } else {
                        super.onError(e);
                    }
                }
            }));
    }


    private void showStampPanel() {
        ViewGroup group = stampContainer;
        // Returns before any state changes when the panel container is absent.
        if (group == null) {
            return;
        }
        emoticonReady = true;
        group.setVisibility(View.VISIBLE);
        bottomPager.setVisibility(View.VISIBLE);
        bottomTabs.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);

        // Waits 300 ms so the list has been resized before scrolling. It scrolls only if the
        // keyboard is still shown then.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isKeyboardShown) {
                    // Scroll down after size change
                    scrollToLatestMessage();
                }
            }
        }, 300);
    }

    private void openTalk() {
        showLoadingDialog();

        DisposableManager.add(Completable
            .fromAction(new Action() {
                @Override
                public void run() {
                    getSyncService().openTalk(talkJid);
                }
            })
            .b(Schedulers.b())
            .a(AndroidSchedulers.mainThread())
            .c(new ErrorHandlingObserver() {
                @Override
                public void onComplete() {
                    // The loading dialog is hidden on both outcomes. The options menu is refreshed
                    // only on success.
                    hideLoadingDialog();
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onError(Throwable e) {
                    hideLoadingDialog();
                    if (e instanceof NotFoundRestException) {
                        ToastUtils.showError(getContext(), R.string.toast_error_talk_unopened_failure);
                    } else if (e instanceof NetworkDisconnectedException) {
                        ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                    } else {
                        super.onError(e);
                    }
                }
            }));
    }

    private void loadMessage(String messageId) {
        showLoadingDialog();
        getAsyncQueue().submit(new Callable<TalkResult>() {
            @Override
            public TalkResult call() {
                return getSyncService().fetchMessage(talkJid, messageId);
            }
        }).onSuccess(new ResultListener<TalkResult>() {
            @Override
            public void onResult(TalkResult result) {
                getActivity().invalidateOptionsMenu();
            }
        }).onError(new FragmentErrorHandler(this, getAppContainer())).onFinally(new CompletionListener() {
            @Override
            public void onComplete() {
                hideLoadingDialog();
            }
        });
    }

    private void showAttachmentPage() {
        TalkListFragment talkListFragment = TalkListFragment.newInstance();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showFragment(talkListFragment, 2);
    }


    private void stopLocationUpdates() {
        // Both are set only once location updates have started, so this is a no-op before that.
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

    }

    private void downloadFile() {
        showLoadingDialog();

        getAsyncQueue().submit(new Runnable() {
            @Override
            public void run() {
                downloadTask = getGroupService().fetchFile(downloadFileId);
            }
        }).onSuccess(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                // There is no finally here. The dialog is hidden separately on the success and
                // error paths.
                hideLoadingDialog();
                createExportIntent();
            }
        }).onError(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            public void handleError(Throwable e) {
                if (e instanceof NotFoundRestException) {
                    ToastUtils.showError(getContext(), R.string.toast_error_download_file_not_found);
                } else {
                    super.handleError(e);
                }
                hideLoadingDialog();
            }
        });
    }

    private void updateFileButton() {
        boolean isAvailable = false;
        boolean isFileEnabled = true;
        try {
            getDeviceService().checkFileSendingAvailable();
            isAvailable = true;
        } catch (FileSendingNotAvailableException e) {
            attachButton.setVisibility(View.GONE);
        }
        try {
            getNetworkService().checkFileEnabled();
        } catch (FileDisabledException e) {
            isAvailable = false;
            isFileEnabled = false;
        }
        // The button shows only when sending is available and files are enabled. For example, if
        // sending is available but files are disabled, the button is hidden and autoLoad becomes
        // false. A sending-only failure hides the button but leaves autoLoad true.
        if (isAvailable) {
            attachButton.setVisibility(View.VISIBLE);
        } else {
            attachButton.setVisibility(View.GONE);
        }
        downloadEnabled = getDeviceService().isDownloadEnabled();
        autoLoad = isFileEnabled;
    }

    final void requestLocation() {
        if (locationClient == null) {
            return;
        }
        // Without permission this only asks for it, and no settings check or update starts here.
        if (!hasLocationPermission()) {
            requestLocationPermission();
        } else {
            locationRequest = LocationRequest.create()
                .i(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .a(true)
                .build();

            Task<LocationSettingsResponse> task =
                LocationServices.c(getContext())
                    .checkLocationSettings(request);

            // Completion listeners run on success and failure alike, so location updates start in
            // both cases. The failure listener below also launches the settings resolution.
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    startLocationUpdates();
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                // The failure is cast to ResolvableApiException. Any other exception type makes
                // this cast throw.
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    IntentSender intentSenderRequest = resolvable.getResolution().getIntentSender();
                    IntentSenderRequest request = (new IntentSenderRequest.Builder(intentSenderRequest)).build();
                    locationSettingsLauncher.launch(request);
                }
            });
        }
    }

    private boolean hasLocationPermission() {
        // Only fine location counts as granted. Coarse-only permission returns false.
        if (!PermissionUtil.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            return false;
        }
        return true;
    }


    private void createExportIntent() {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/x-pkcs12");
        intent.putExtra(Intent.EXTRA_TITLE, exportFileName);
    }

    private void loadInitialMessages() {
        // On the first load only, the stamp category and the locally stored messages are shown
        // before the server fetch.
        if (isAutoScrollEnabled) {
            loadStampCategory();
            loadMessages();
        }
        emptyView.setVisibility(View.VISIBLE);
        DisposableManager.add(Single.c(new Callable<RoomMessagePage>() {
                @Override
                public RoomMessagePage call() throws Exception {
                    return getStorageService().fetchLatestMessages(talkJid);
                }
            })
            .b(Schedulers.b())
            .a(AndroidSchedulers.mainThread())
            .c(new io.reactivex.observers.e_2<RoomMessagePage>() {
                @Override
                public void onSuccess(RoomMessagePage messagePage) {
                    // autoScroll means more history remains on the server. For example, 20 loaded
                    // out of 50 total gives true. The scroll listener only pages older messages
                    // while this is true.
                    autoScroll = messagePage.getLoadedCount() < messagePage.getTotalCount();
                    highlightedMessageId = messagePage.getHighlightedMessageId();
                    if (isAutoScrollEnabled) {
                        currentCategory = messagePage.getCursor();
                        viewPreference.setString(currentCategory);
                    }
                    List<Conversation> messages = loadMessages();
                    // This runs while isAutoScrollEnabled is still true on the first load, so the
                    // last message is shown only on later reloads and only while the keyboard is
                    // hidden.
                    if (messages.size() > 0 && !isAutoScrollEnabled && !isKeyboardShown) {
                        showLastMessage(messages.get(messages.size() - 1));
                    }
                    emptyView.setVisibility(View.GONE);
                    // This marks the first load as finished on both the success and error paths.
                    // The scroll listener pages history only after this is false, and the cursor
                    // is saved only on the first pass.
                    isAutoScrollEnabled = false;
                }

                @Override
                public void onError(Throwable e) {
                    // If the first fetch fails, paging stays possible only when a cursor already
                    // exists from an earlier load.
                    autoScroll = currentCategory != null;
                    emptyView.setVisibility(View.GONE);
                    isAutoScrollEnabled = false;
                }
            }));
    }

    private void loadOlderMessages() {

        DisposableManager.add(Single.c(new Callable<RoomMessagePage>() {
            @Override
            public RoomMessagePage call() throws Exception {
                return getStorageService().fetchOlderMessages(talkJid, currentCategory);
            }
        })
            .b(Schedulers.b())
            .a(AndroidSchedulers.mainThread())
            .c(new io.reactivex.observers.e_2<RoomMessagePage>() {
                @Override
                public void onSuccess(RoomMessagePage messagePage) {
                    autoScroll = messagePage.getLoadedCount() < messagePage.getTotalCount();
                    currentCategory = messagePage.getCursor();
                    loadMessages();
                    // Scrolls by the number of rows just fetched, so the view holds its place
                    // after older rows are added. For example, 30 fetched gives position 30.
                    scrollToPosition(messagePage.getFetchedCount());

                    loadingView.setVisibility(View.GONE);
                    // isLoadingHistory is cleared on both paths. Otherwise the scroll listener
                    // would never request another page.
                    isLoadingHistory = false;
                }

                @Override
                public void onError(Throwable e) {
                    // Fallback when the server page fails: extend the locally loaded list by one
                    // page instead. For example, prevAllCount 40 and messageOffset 20 asks for up
                    // to 60. If allCount becomes 55, it scrolls to 15. Paging stops after a
                    // not-found error or when no rows were added.
                    int prevAllCount = messageAdapter.h();
                    loadMessagesUpTo(prevAllCount + messageOffset);
                    int allCount = messageAdapter.h();
                    autoScroll = !(e instanceof NotFoundRestException) && (prevAllCount != allCount);
                    scrollToPosition(allCount - prevAllCount);

                    loadingView.setVisibility(View.GONE);
                    isLoadingHistory = false;
                }
            }));


    }

    private void loadStampSet() {
        DisposableManager.add(Completable
            .fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    getNotificationService().fetchStampSet();
                }
            })
            .b(Schedulers.b())
            .a(AndroidSchedulers.mainThread())
            .c(new ErrorHandlingObserver() {
                @Override
                public void onComplete() {
                    // Load default category, i.e. the first one
                    setupStampPanel(getView(), 0);
                }

                @Override
                public void onError(Throwable e) {
                    // A missing stamp set marks emoticons unavailable and builds no panel. Other
                    // errors still build the panel with category 0 and log the failure.
                    if (e instanceof NotFoundRestException) {
                        emoticonReady = false;
                        LOG.info("Stamp set does not exist.");
                    } else {
                        // Load default category, i.e. the first one
                        setupStampPanel(getView(), 0);
                        LOG.error("Failed to fetch stamp set.", e);
                    }
                }
            }));
    }

    private boolean isSyncing() {
        return syncing;
    }


    private void startLocationUpdates() {
        showLoadingDialog();
        // A new Timer is made on each call and is cancelled once a location arrives.
        myTimer = new Timer();
        locationRequest = LocationRequest.create()
            .i(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .n(500L)
            .m(500L);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // The first result is enough. The timer is cancelled, the dialog is hidden and
                // updates are removed before the picker opens.
                lastKnownLocation = locationResult.getLastLocation();
                setLocation(lastKnownLocation);
                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();

                isLocationReceived = true;
                myTimer.cancel();
                hideLoadingDialog();
                locationClient.removeLocationUpdates(locationCallback);
                showLocationPicker();
            }
        };

        if (!hasLocationPermission()) {
            requestLocationPermission();
        }
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // Give up if no location arrives in time
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs 8000 ms after updates are requested. It posts to mainHandler because a
                // TimerTask runs on the Timer's own thread, and the dialog and toast need the main
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isLocationReceived) {
                            hideLoadingDialog();
                            ToastUtils.showError(getContext(), R.string.toast_error_get_location);
                            locationClient.removeLocationUpdates(locationCallback);
                        } else {
                            isLocationReceived = false;
                        }
                    }
                });
            }
        }, 8000L);
    }


}
