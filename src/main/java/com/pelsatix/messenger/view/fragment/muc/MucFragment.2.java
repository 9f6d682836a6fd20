package com.pelsatix.messenger.view.fragment.muc;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.l0;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.NotificationUtil;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.CustomButton;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.MentionAutoCompleteTextView;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.SafeTextWatcher;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener, MucMessageService.SummaryListener, MucMessageService.RoomListener, MucMessageService.MessageListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {
    static final TaggedLogger LOG3 = TaggedLogger.forClass(MucFragment.class);
    String roomId;
    private boolean hasMore = false;
    private int baseIndex;
    private Reply replyTarget = null; // 返信対象メッセージ
    private RecyclerView messageList = null;
    private MessageAdapter messageAdapter = new MessageAdapter();
    private List<MentionSpan> mentionSpans = new ArrayList<>();
    private boolean autoScroll = true;
    private boolean imageLoadEnabled = false;
    private HashMap<String, Boolean> htmlLoaded = new HashMap<>();
    private HashMap<String, Boolean> gifFlags = new HashMap<>();
    private com.google.android.material.tabs.d_2 bottomTab;
    private boolean hiddenFlag = false;
    private boolean initialLoad = true;
    private boolean loadingFlag = false;
    private InlineMediaSettings settingFragment;
    private boolean allowFileShare = false;
    private List<String> allowedFileTypes;
    private boolean isMentionSupported = false;
    private boolean blockedFlag = false;
    private Animation fadeAnimation;
    private Animation fadeAnimation2;
    private boolean keyboardShown;
    private boolean atBottom;
    private int headerHeight;
    private int menuWidth;
    private ConstraintLayout bottomContainer;
    private HashSet<UserItem> memberSet;
    private Transfer room;
    private List<Member2> members;
    private LinearLayout actionBar;
    private ThrottleGuard chatAdapter;
    private boolean fullscreenFlag = false;
    private View footerView;
    private TextView emptyText;
    private Pattern mentionPattern;
    private View moreLoadingView;
    private ViewPreference mentionHelper;
    private TalkDateFormatter bannerHelper;
    private boolean emoticonPanelVisible = true;
    private androidx.activity.b_2 backPressCallback;
    private com.google.android.material.tabs.d_2 emoticonTabMediator;
    final Handler uiHandler;
    private RelativeLayout animatedPanel;
    private int unreadCount;
    String languageCode;
    private AppPreferences currentUser;
    private ImageButton fileButton;
    String pendingFileName;
    private MentionAutoCompleteTextView messageInput;
    private ConstraintLayout replyPanel;
    private TextView replyNameText;
    private TextView replyMessageText;
    private ImageView attachIcon;
    private ImageButton replyCancelButton;
    private ImageView emojiIcon;
    private ImageView imagePreview;
    private CustomButton sendButton;
    private com.google.android.gms.location.e_2 locationClient;
    private int halfScreenWidth;
    private boolean resumed;
    private KeyboardEventLinearLayout keyboardLayout;
    private View contentView;
    private TextView actionBarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.pelsatix.messenger.R.layout.fragment_muc, container, false);
        setHasOptionsMenu(true);
        messageList = view.findViewById(com.pelsatix.messenger.R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.g(true);
        messageList.setLayoutManager(layoutManager);
        keyboardLayout = getActivity().findViewById(com.pelsatix.messenger.R.id.layoutBase);
        // Location information.
        locationClient = com.google.android.gms.location.m.a(getContext());
        // Pick an image when clicked, asking for the storage permission first if needed.
        fileButton = view.findViewById(com.pelsatix.messenger.R.id.buttonSelectGallery);
        fileButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View view) {
                checkUseTime(room.getPath(), new RestCallback() {
                    @Override
                    public void onComplete() {
                        // Stops here when the member limit check fails.
                        if (!checkMemberLimit(showForcePasswordCreate().getOid())) {
                            // User limit exceeded.
                            return;
                        }
                        // Without the permission, only the request is made. The picker opens on a
                        // later tap, once access has been granted.
                        if (!PermissionUtil.hasPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
                            requestStoragePermission();
                            return;
                        }
                        pickImage();
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        });
        emptyText = view.findViewById(com.pelsatix.messenger.R.id.textViewLatestMucMessageNotice);
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), com.pelsatix.messenger.R.anim.show_latest_message_notice);
        fadeAnimation2 = AnimationUtils.loadAnimation(getActivity(), com.pelsatix.messenger.R.anim.hide_latest_message_notice);
        animatedPanel = view.findViewById(com.pelsatix.messenger.R.id.latestMucMessageNoticeArea);
        animatedPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jump to the latest messages.
                scrollToLatest();
                // Jumping to the latest messages also counts as reading them.
                markAsRead();
            }
        });
        // Text input area.
        messageInput = view.findViewById(com.pelsatix.messenger.R.id.textViewInputMucMessage);
        // Left and right focus moves stay on the input field itself.
        messageInput.setNextFocusLeftId(com.pelsatix.messenger.R.id.textViewInputMucMessage);
        messageInput.setNextFocusRightId(com.pelsatix.messenger.R.id.textViewInputMucMessage);
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Remember whether the list was scrolled to the bottom.
                keyboardShown = atBottom;
                hideMentionPanel();
                hideStampPicker();
                // It is necessary to return false so that the keyboard is displayed.
                return false;
            }
        });
        messageInput.addTextChangedListener(new SafeTextWatcher() {
            @Override
            protected void onTextChangedDistinct(CharSequence s, int start, int before, int count) {
                // Typing also refreshes the saved bottom state and the send button's enabled look.
                keyboardShown = atBottom;

                updateSendButton(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!blockedFlag && !fullscreenFlag) {
                    // A count of 0 is a pure insertion, which replaces no characters, so no
                    // mention can be damaged by it.
                    if (count > 0) {
                        int end = start + count;
                        Editable editable = messageInput.getEditableText();
                        MentionSpan[] spans = editable.getSpans(start, end, MentionSpan.class);

                        // Record the mention spans that overlap the range about to be changed.
                        for (MentionSpan span : spans) {
                            int spanStart = editable.getSpanStart(span);
                            int spanEnd = editable.getSpanEnd(span);
                            // A negative position means the span is no longer attached to the
                            // text. The scan stops here, so any spans after it are not checked.
                            if (spanStart < 0 || spanEnd < 0) break;
                            // Only spans that truly overlap the replaced range are recorded. For a
                            // span at 3..8, a change at 8..9 only touches its end and leaves it
                            // alone. A change at 5..6 records it, so the whole mention is deleted
                            // afterwards.
                            if (spanStart < end && spanEnd > start) mentionSpans.add(span);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable editable = messageInput.getEditableText();
                if (!blockedFlag && !fullscreenFlag) {
                    // Remove the recorded mentions as a whole, text included.
                    for (MentionSpan span : mentionSpans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // The span positions are read after the edit. If the edit already emptied
                        // the span, there is no text left to remove. Otherwise the span is removed
                        // before delete(), because delete() changes the text again and re-runs
                        // this watcher; with the span gone, the overlap scan cannot record it a
                        // second time.
                        if (spanStart != spanEnd) {
                            editable.removeSpan(span);
                            editable.delete(spanStart, spanEnd);
                        }
                    }
                    // The recorded spans apply to one edit only. Clearing them keeps the next edit
                    // from deleting old mentions again.
                    mentionSpans.clear();
                }
            }
        });
        // Mention tokens are split at commas, so suggestions start again after each comma.
        messageInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        messageInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MentionAdapter adapter = (MentionAdapter) parent.getAdapter();
                MentionAdapter.MentionFilter filter = (MentionAdapter.MentionFilter) adapter.getFilter();


                UserItem selected = adapter.getItem(position);
                if (selected == null) {
                    return;
                }
                // Keep the list of members referenced in the input field.
                if (memberSet == null) {
                    memberSet = new HashSet<>();
                }
                memberSet.add(selected);
                // matchStart is where the filter found the mention being typed, so the chosen
                // member replaces that text.
                insertMention(selected, filter.matchStart);
            }
        });
        // Transmission button.
        sendButton = view.findViewById(com.pelsatix.messenger.R.id.buttonSendMucMessage);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View view) {
                // The button is disabled at once, so repeated taps cannot send twice while the
                // usage-time check runs. On error, its state is rebuilt from the current text.
                Drawable icon = getContext().getDrawable(com.pelsatix.messenger.R.drawable.ic_send_unavailable);
                sendButton.setBackground(icon);
                sendButton.setEnabled(false);
                checkUseTime(room.getPath(), new RestCallback() {
                    @Override
                    public void onError() {
                        updateSendButton(messageInput.getText().toString());
                    }

                    @Override
                    public void onComplete() {
                        // The text is read when the check completes, so edits made while waiting
                        // are sent too.
                        sendMessage(messageInput.getText().toString());
                    }
                });
            }
        });
        // For referencing messages.
        replyPanel = view.findViewById(com.pelsatix.messenger.R.id.replyReferenceArea);
        replyNameText = view.findViewById(com.pelsatix.messenger.R.id.replyRefSender);
        replyMessageText = view.findViewById(com.pelsatix.messenger.R.id.replyRefMsg);
        attachIcon = view.findViewById(com.pelsatix.messenger.R.id.replyFileThumbnail);
        replyCancelButton = view.findViewById(com.pelsatix.messenger.R.id.buttonReplyCancel);
        replyCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyPanel.setVisibility(View.GONE);
                replyMessageText.setText("");
                replyNameText.setText("");
                // Clearing the target means the next message is sent as a normal message, not a
                // reply.
                replyTarget = null;
            }
        });
        // Stamp preview.
        bottomContainer = view.findViewById(com.pelsatix.messenger.R.id.stampPreviewArea);
        emojiIcon = view.findViewById(com.pelsatix.messenger.R.id.stampPreview);
        // Cancels the stamp preview.
        ImageButton clearImageButton = view.findViewById(com.pelsatix.messenger.R.id.buttonStampCancel);
        clearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImagePreview();
            }
        });
        // Move the focus to a harmless location so that the keyboard does not appear from the beginning.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        bindViews(view);
        Resources res = getResources();
        headerHeight = res.getDimensionPixelSize(com.pelsatix.messenger.R.dimen.open_graph_image_size);
        menuWidth = res.getDimensionPixelSize(R.dimen.open_graph_favicon_size);
        // mentionPattern stays null unless the feature flag is enabled.
        if (getFeatureFlags().isEnabled()) {
            mentionPattern = ((ApiClient) getAppContainer()).smartDeviceAuthNeeded();
        }
        contentView = view.findViewById(R.id.latestMessageLoadingArea);
        moreLoadingView = view.findViewById(R.id.pastObjectLoadingArea);
        footerView = view.findViewById(com.pelsatix.messenger.R.id.invitation);
        actionBar = view.findViewById(R.id.inputMucArea);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are released, and each mediator is released once. Setting it to null keeps a
        // later call from releasing it again.
        getActionBar().setCustomView(null);
        if (bottomTab != null) {
            bottomTab.b();
            bottomTab = null;
        }
        if (emoticonTabMediator != null) {
            emoticonTabMediator.b();
            emoticonTabMediator = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        closeEmoticonPanel();
        int itemId = item.getItemId();
        switch (itemId) {
            // Back button
            case android.R.id.home:
                // Move to list screen.
                final String tag = TalkListFragment.class.getName();
                // Returns at once, so the super handler does not run for the back button. Every
                // other item falls through to it.
                getActivity().r().a(tag, 0);
                return true;
            case R.id.mucShowUsers:
                openMemberList();
                break;
            case R.id.menuShow:
                rejoinMuc();
                break;
            case R.id.menuHide:
                showHideDialog();
                break;
            case R.id.mucWithdraw:
                showLeaveConfirmDialog();
                break;
            case R.id.mucDelete:
                showDeleteConfirmDialog();
                break;
            case R.id.menuPushOn:
                updateRoomName("true");
                break;
            case R.id.menuPushOff:
                updateRoomName("false");
                break;
            case R.id.menuPinOn:
                setMuted(true);
                break;
            case R.id.menuPinOff:
                setMuted(false);
                break;
            case R.id.menuReplyRequest:
                checkUseTime(room.getPath(), new RestCallback() {
                    @Override
                    public void onComplete() {
                        if (!checkMemberLimit(showForcePasswordCreate().getOid())) {
                            // User limit exceeded.
                            return;
                        }
                        sendShake();
                    }

                    @Override
                    public void onError() {

                    }
                });
                break;
            case R.id.mucInvite:
                openInviteMembers(showForcePasswordCreate().getPath());
                break;
            case R.id.mucEditRoomInfo:
                openMucProfile(showForcePasswordCreate().getPath(), TalkType.MUC);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the current room and removing each listener mirrors what onResume registers, so
        // events stop while the screen is not in front.
        getAppContainer().setCurrentRoom(null);
        getMucService().removeReadStateListener(this);
        getMucService().removeSummaryListener(this);
        getMucService().removeRoomListener(this);
        getMucService().removeMessageListener(this);
        keyboardLayout.removeListener(this);
        // The back callback is turned off while paused and turned on again only if the fragment is
        // visible on resume.
        backPressCallback.a(false);
        // Save the text so far in the input field as a draft.
        getChatService().saveDraft(room.getPath(), messageInput.getText().toString());
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this room as the one on screen and clears notifications already posted for it.
        getAppContainer().setCurrentRoom(showForcePasswordCreate().getPath());
        NotificationUtil.cancelNotificationsFor(getContext(), showForcePasswordCreate().getPath());
        // Handle the back key only while this screen is visible.
        if (isVisible()) {
            backPressCallback.a(true);
        }
        getMucService().addReadStateListener(this);
        getMucService().addSummaryListener(this);
        getMucService().addRoomListener(this);
        getMucService().addMessageListener(this);
        keyboardLayout.addListener(this);

        refreshProfiles();
        setupStampPanel(getView(), 0);
        // The room is looked up again by id, so the title, menu and draft below use current data.
        room = getMucService().findRoomById(room.getOid());
        if (actionBarTitle != null) {
            actionBarTitle.setText(room.getName());
        }
        invalidateMenu();
        loadMembers();
        String draft = getChatService().loadDraft(room.getPath());
        // Set to input field only if there is a draft.
        if (StringUtils.isNotEmpty(draft)) {
            // The draft is stored as plain text. Emoticons and mention highlights are rebuilt
            // against the current member list.
            Spannable spannable = highlightMentions(EmoticonHelper.applyEmoticons(getActivity(), draft, "small"), members);
            messageInput.setText(spannable, TextView.BufferType.EDITABLE);
        }
        // Get settings value.
        settingFragment = getSettingService().getInlineMediaSettings();
        // Get the Html flag and the Gif flag from the settings.
        htmlLoaded = getRegistrationService().loadHtmlFlags(settingFragment);
        gifFlags = getRegistrationService().loadGifFlags(settingFragment);

        MucStatus status = MucStatus.toMucStatus(getArguments().getInt("status"));

        // Invited users, who have not joined yet, skip the member limit check.
        if (MucStatus.INVITED != status) {
            checkMemberLimit(showForcePasswordCreate().getOid());
        }
        languageCode = getVersionService().getLanguageSetting();
        // A language setting of "default" means the device locale is used instead.
        if (languageCode.equals("default")) {
            languageCode = Locale.getDefault().getLanguage();
        }
        if (isMuted()) {
            getMainActivity().showProgressDialog(getText(R.string.dialog_progress_message_sending));
            // The postback runs off the UI thread. The success toast appears only if it finishes
            // without a failure.
            getAsyncQueue().execute(new Runnable() {
                @Override
                public void run() {
                    sendLocationPostback();
                }
            }).thenResult(new ResultListener<Void>() {
                @Override
                public void onResult(Void result) {
                    // Only if the transmission is successful.
                    ToastUtils.showInfoToast(getContext(), R.string.toast_info_message_send_location_success);
                }
            }).thenFailure(new FailureListener() {
                @Override
                public void onFailure(Throwable throwable) {
                    ToastUtils.showErrorToast(getMainActivity(), getString(R.string.toast_error_send_data) + "\n" + throwable.getMessage());
                    LOG3.error("POSTBACK failure", throwable);
                }
            }).thenComplete(new CompletionListener() {
                @Override
                public void onComplete() {
                    // Runs after success or failure, so the progress dialog is always hidden and
                    // the active state reset.
                    getMainActivity().hideProgressDialog();
                    setActive(false);
                }
            });

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the emoticon panel state, so the next visit opens it the same way.
        currentUser.setOpenStampTabFrag(emoticonPanelVisible);
        currentUser.commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Half the display width in pixels; for example, a width of 1080 gives 540.
        halfScreenWidth = size.x / 2;
        updateFileSendingState();
        baseIndex = getNetworkService().getBaseIndex();
        String roomJid = getArguments().getString("roomJid");
        room = getMucService().getRoom(roomJid);
        loadMembers2();
        initActionBar();
        showInvitees();
        currentUser = getMainActivity().getCurrentUser();
        emoticonPanelVisible = currentUser.isPanelVisible();
        // hasMore holds the connection state here. Stamps are loaded only when the device supports
        // them and the network is up.
        hasMore = getNetworkService().isConnected();
        if (getDeviceService().isSupported() && hasMore) {
            loadStamps();
        }
        renameRoom(roomJid);

        MentionAdapter mentionAdapter = new MentionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<UserItem>());
        messageInput.setAdapter(mentionAdapter);
        // Show suggestions from the first typed character.
        messageInput.setThreshold(1);
        // Throttle and preference keys are scoped per room. For example, a room jid "r1" gives
        // keys starting with "muc#r1".
        String keyPrefix = "muc#" + roomJid;
        chatAdapter = new ThrottleGuard(getAppContainer(), keyPrefix);
        // Latest-message fetches for this room are throttled with a duration of 60.
        chatAdapter.setDuration("fetchLatestMessages", 60);
        mentionHelper = new ViewPreference(getAppContainer(), keyPrefix);
        messageList.setAdapter(messageAdapter);
        messageList.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@l0 RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@l0 RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (mLayoutManager == null) return;
                int visibleItemCount = recyclerView.getChildCount();
                int firstVisibleItem = mLayoutManager.N();
                // canScrollVertically(1) is false when the list cannot move further down, meaning
                // the newest message is in view.
                if (!recyclerView.canScrollVertically(1)) {
                    atBottom = true;
                    hideAnimatedPanel();
                    // Reaching the bottom marks messages as read only while loadingFlag is set.
                    if (loadingFlag) {
                        // Mark as read.
                        markAsRead();
                    }
                } else {
                    atBottom = false;
                }
                // Load the next page when scrolled to the top.
                if (initialLoad || hiddenFlag || !autoScroll || firstVisibleItem != 0 || visibleItemCount == 0) {
                    return;
                }
                // The flag is set before the request, so further scroll events from the same fling
                // return early instead of asking for the page again.
                hiddenFlag = true;
                moreLoadingView.setVisibility(View.VISIBLE);
                loadNextPage();
            }
        });
        final Drawable icon = androidx.core.content.d_2.c(getContext(), com.pelsatix.messenger.R.drawable.ic_reply);
        // Messages can be swiped to the left; a reply icon is drawn while swiping.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, 4) {

            @Override
            public void onChildDraw(@l0 Canvas c, @l0 RecyclerView recyclerView, @l0 RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Get data from the position of the ViewHolder to be operated.
                Conversation conversation = messageAdapter.getItem(viewHolder.f());
                // System messages get no reply icon and no swipe drawing.
                if (conversation.isSystemMessage()) return;
                View itemView = viewHolder.itemView;
                // With no offset and no finger down, the row is drawn at rest, which resets it
                // after a swipe ends.
                if (dX == 0 && !isCurrentlyActive) {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, false);
                    return;
                }
                // Draw the reply icon while swiping.
                if (1 == actionState) {
                    int left;
                    // A row counts as one's own when getSummary() equals the login id. In that
                    // case the icon starts at the left edge of the right-hand avatar.
                    if (getLoginId().equals(conversation.getSummary())) {
                        // Your message.
                        left = itemView.findViewById(R.id.avatarIconRight).getLeft();
                    } else {
                        // Other people's messages.
                        if (conversation.getReceiver() != null && imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(conversation.getColor())) {
                            // The icon starts one icon width to the right of the content's right
                            // edge. For example, with a right edge of 600 and an icon 48 wide, it
                            // spans 648..696.
                            left = itemView.findViewById(R.id.imageViewContent).getRight() + icon.getIntrinsicWidth();
                        } else {
                            left = itemView.findViewById(R.id.messageBody).getRight() + icon.getIntrinsicWidth();
                        }
                    }
                    int right = left + icon.getIntrinsicWidth();
                    // Centres the icon vertically on the row. For example, with a row top of 200,
                    // a height of 120 and an icon height of 48, top is 200 + 36 = 236 and bottom
                    // is 284.
                    int top = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                    int bottom = top + icon.getIntrinsicHeight();
                    icon.setBounds(left, top, right, bottom);
                    icon.draw(c);
                    // The row moves only one sixth of the finger's distance. For example, a swipe
                    // of dX -300 shifts it by -50, which leaves room for the reply icon beside it.
                    super.onChildDraw(c, recyclerView, viewHolder, dX / 6, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(@l0 RecyclerView.ViewHolder viewHolder, int direction) {
                Conversation conversation = messageAdapter.getItem(viewHolder.f());
                messageAdapter.h(viewHolder.f());
                bindMessage(conversation);
            }

            @Override
            public int g(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The first row always gets the default flags from super. Any later row whose
                // message isForwardable rejects returns 0.
                int position = viewHolder.f();
                if (0 < position) {
                    Conversation chat = messageAdapter.getItem(position);
                    if (!isForwardable(chat)) return 0;
                }
                return super.g(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(@l0 RecyclerView recyclerView, @l0 RecyclerView.ViewHolder viewHolder, @l0 RecyclerView.ViewHolder target) {
                // Moving rows is never allowed.
                return false;
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(messageList);
        scrollToLatest();
        bannerHelper = new TalkDateFormatter(getActivity());
        bannerHelper.init();
        allowFileShare = getNetworkService().isFileShareAllowed();
        isMentionSupported = getVersionService().isMentionSupported();
    }

}
