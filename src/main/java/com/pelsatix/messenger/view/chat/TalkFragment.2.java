package com.pelsatix.messenger.view.chat;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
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
import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Profile3;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.NotificationUtil;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.CustomButton;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.SucMentionAutoCompleteTextView;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SafeTextWatcher;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.widget.talkmenu.TalkMenuPagerAdapter;

import io.reactivex.i0;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener, UserService.UserListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, PresenceService.PresenceListener, MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    static final TaggedLogger LOG = TaggedLogger.forClass(TalkFragment.class);

    private static boolean feedAnimationPending = false;

    String sendingMessage;

    private Reply replyTarget = null;

    private RecyclerView messageList = null;

    private HashMap<String, Boolean> gifCache = new HashMap<>();

    private HashMap<String, Boolean> gifLoaded = new HashMap<>();

    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders = new HashMap<>();

    private InlineMediaSettings settingFragment;

    private final int locationRequestCode;

    private KeyboardEventLinearLayout keyboardLayout;

    private com.google.android.gms.location.e_2 locationClient;

    private AppPreferences preferences;

    private RelativeLayout inputPanel;

    private TextView lastMessageView;

    private Animation fadeAnimation;

    private Animation hideAnimation;

    private SucMentionAutoCompleteTextView messageInput;

    private CustomButton sendButton;

    private Pattern highlightPattern;

    private int metadataOffset;

    private LinearLayout attachmentMenu;

    private ImageButton attachButton;

    private int mainTabPosition;

    private String talkJid;

    private String draftText;

    private ConstraintLayout inputLayout;

    private TextView replySenderText;

    private TextView replyMessageText;

    private ImageView closeIcon;

    private ConstraintLayout bottomLayout;

    private ImageView previewImageView;

    private TabLayoutMediator stampTabMediator;

    private boolean emoticonReady;

    private boolean inputChanged;

    private boolean isKeyboardShown = false;

    private boolean isFocused = false;

    private String language;

    private TabLayoutMediator emoticonTabMediator;

    private TabLayoutMediator emojiTab;

    private ImageButton attachButton2;

    private boolean isMentionInserting = false;

    private boolean isAddingMention = false;

    private List<MentionSpan> mentionSpans = new ArrayList<>();

    private View emptyView;

    private View loadingView;

    private HashSet<UserItem> expandedMessages;

    private View anchorView;

    private OnBackPressedCallback backPressedCallback;

    @Override
    public void onPause() {
        super.onPause();
        getAppContainer().setActiveTalk(null);
        getSessionManager().removeListener(this);
        getUserService().removeListener(this);
        keyboardLayout.removeListener(this);

        getPresenceService().removeListener(this);
        backPressedCallback.setEnabled(false);

        // The draft is saved from the live input on every pause. onResume reads it back and
        // reapplies emoticons and self-mention spans.
        getChatService().saveDraft(talkJid, messageInput.getText().toString());
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        getAppContainer().setActiveTalk(talkJid);
        NotificationUtil.cancelNotificationsFor(getMainActivity(), talkJid);

        // The back-press callback is enabled only while the fragment is visible. onPause always
        // disables it.
        if (isVisible()) {
            backPressedCallback.setEnabled(true);
        }

        getSessionManager().addListener(this);
        getUserService().addListener(this);
        keyboardLayout.addListener(this);

        getPresenceService().addListener(this);

        showForcePasswordCreate();

        setupStampPanel(getView(), 0);

        loadInitialMessages();

        String draftMessage = getChatService().getDraft(talkJid);
        // Only a non-empty draft replaces the input. An empty draft leaves the current text
        // untouched.
        if (StringUtils.isNotEmpty(draftMessage)) {
            Spannable draftSpannable = applySelfMention(EmoticonHelper.applyEmoticons(getActivity(), draftMessage, "small"));
            messageInput.setText(draftSpannable, TextView.BufferType.EDITABLE);
        }

        settingFragment = getRoomService().getInlineMediaSettings();
        gifCache = getRegistrationService().getGifCache(settingFragment);
        gifLoaded = getRegistrationService().getGifLoaded(settingFragment);

        language = getVersionService().getLanguage();
        // A stored language of "default" falls back to the device locale's language.
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
        }

        // While syncing, a progress dialog is shown and the location postback runs on the async
        // queue. The completion handler hides the progress and calls setReadOnly(false).
        if (isSyncing()) {
            getMainActivity().showProgress(getText(R.string.dialog_progress_message_sending));
            getAsyncQueue()
                    .execute(new Runnable() {

                        @Override
                        public void run() {
                            sendLocationPostback();
                        }
                    })
                    .doOnResult(new ResultListener<Void>() {

                        @Override
                        public void onResult(Void result) {
                            ToastUtils.showInfo(getContext(), R.string.toast_info_message_send_location_success);
                        }
                    })
                    .doOnFailure(new FailureListener() {

                        @Override
                        public void onFailure(Throwable throwable) {
                            ToastUtils.showError(
                                    getMainActivity(),
                                    getString(R.string.toast_error_send_data) + '\n' + throwable.getMessage());
                            LOG.error("POSTBACK failure", throwable);
                        }
                    })
                    .doOnComplete(new CompletionListener() {

                        @Override
                        public void onComplete() {
                            getMainActivity().hideProgress();
                            setReadOnly(false);
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persists emoticonReady so the stamp tab state survives the fragment stopping.
        preferences.setOpenStampTabFrag(emoticonReady);
        preferences.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects arguments holding "talkJid" and "talkName". The talk name is kept in draftText.
        Bundle bundle = getArguments();
        talkJid = bundle.getString("talkJid");
        draftText = bundle.getString("talkName");

        View view = inflater.inflate(R.layout.fragment_suc, container, false);
        anchorView = view;
        // Looked up in the activity, not in this fragment's view.
        keyboardLayout = getActivity().findViewById(R.id.layoutBase);
        locationClient = com.google.android.gms.location.m.a(getContext());
        messageList = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.g(true);
        messageList.setLayoutManager(layoutManager);

        attachButton2 = view.findViewById(R.id.buttonSelectGallery);
        attachButton2.setOnClickListener(new ClickGuardListener() {

            @Override
            public void onGuardedClick(View v) {
                final RestCallback callback = new RestCallback() {

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        // Media picking goes through the use-time check first, then asks for
                        // storage permission if it is missing. A failed check does nothing.
                        if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            requestStoragePermission();
                        } else {
                            pickMedia();
                        }
                    }
                };

                checkUseTime(talkJid, callback);
            }
        });

        lastMessageView = view.findViewById(R.id.textViewLatestSucMessageNotice);
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_latest_message_notice);
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_latest_message_notice);
        inputPanel = view.findViewById(R.id.latestSucMessageNoticeArea);
        inputPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToLatestMessage();
                refreshLastMessage();
            }
        });
        messageInput = view.findViewById(R.id.textViewInputSucMessage);
        messageInput.setNextFocusLeftId(R.id.textViewInputSucMessage);
        messageInput.setNextFocusRightId(R.id.textViewInputSucMessage);
        messageInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isKeyboardShown = inputChanged;
                hideStampPanel();
                hideStickerPanel();
                // Returns false so the touch is not consumed and the text view still handles focus
                // and the cursor.
                return false;
            }
        });

        messageInput.addTextChangedListener(new SafeTextWatcher() {

            @Override
            protected void onTextChangedDistinct(CharSequence s, int start, int before, int count) {
                isKeyboardShown = inputChanged;
                updateSendButton(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable editable = messageInput.getEditableText();
                // isMentionInserting and isAddingMention suppress the removal while a mention is
                // written in programmatically. Otherwise inserting a mention would delete it
                // again.
                if (!isMentionInserting && !isAddingMention) {
                    // Mentions touched by the edit are removed as a whole
                    for (MentionSpan mentionSpan : mentionSpans) {
                        int spanStart = editable.getSpanStart(mentionSpan);
                        int spanEnd = editable.getSpanEnd(mentionSpan);
                        // Spans that are no longer attached report -1 for both ends, and collapsed
                        // spans report equal ends. Both are skipped, so only mentions that still
                        // cover text get their remaining characters deleted.
                        if (spanStart != spanEnd) {
                            editable.removeSpan(mentionSpan);
                            editable.delete(spanStart, spanEnd);
                        }
                    }
                    // Cleared after every edit so the next edit only sees mentions collected by
                    // its own beforeTextChanged.
                    mentionSpans.clear();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!(isMentionInserting || isAddingMention)) {
                    // Only edits that replace or delete existing characters (count > 0) can break
                    // a mention. Pure insertions collect nothing.
                    if (count > 0) {
                        int end = start + count;
                        Editable editable = messageInput.getEditableText();
                        MentionSpan[] mentionSpanFromText = editable.getSpans(start, end, MentionSpan.class);
                        // Remember the mentions overlapping the replaced range
                        for (MentionSpan mentionSpan : mentionSpanFromText) {
                            int spanStart = editable.getSpanStart(mentionSpan);
                            int spanEnd = editable.getSpanEnd(mentionSpan);
                            // A span with a negative bound ends the scan, and spans after it in
                            // the array are not collected for this edit.
                            if (spanStart < 0 || spanEnd < 0) {
                                return;
                            }
                            // Overlap test with a half-open range. A mention at 4..9 with one
                            // character removed at 8 (start 8, end 9) is collected, since 4 < 9
                            // and 9 > 8. A mention at 0..4 with a deletion at 4..5 is not, since 4
                            // > 4 fails, so text just after a mention leaves it intact.
                            if (spanStart < end && spanEnd > start) {
                                mentionSpans.add(mentionSpan);
                            }
                        }
                    }
                }
            }
        });

        inputLayout = view.findViewById(R.id.replyReferenceArea);
        replySenderText = view.findViewById(R.id.replyRefSender);
        replyMessageText = view.findViewById(R.id.replyRefMsg);
        closeIcon = view.findViewById(R.id.replyFileThumbnail);
        ImageButton replyCancel = view.findViewById(R.id.buttonReplyCancel);
        replyCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the reply reference and clears both its texts and replyTarget.
                inputLayout.setVisibility(View.GONE);
                replyMessageText.setText("");
                replySenderText.setText("");
                replyTarget = null;
            }
        });
        bottomLayout = view.findViewById(R.id.stampPreviewArea);
        previewImageView = view.findViewById(R.id.stampPreview);
        ImageButton previewCancel = view.findViewById(R.id.buttonStampCancel);
        previewCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPreview();
            }
        });
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        sendButton = view.findViewById(R.id.buttonSendSucMessage);
        // Stays disabled until updateSendButton runs from a text change.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new ClickGuardListener() {

            @Override
            public void onGuardedClick(View v) {
                Drawable drawable = getContext().getDrawable(R.drawable.ic_send_unavailable);
                sendButton.setBackground(drawable);
                // The button is disabled before the asynchronous use-time check, so a second tap
                // cannot start another send. onError restores the state from the current text.
                // onComplete sends the input as it reads at completion, not at the moment of the
                // tap.
                sendButton.setEnabled(false);

                final RestCallback callback = new RestCallback() {

                    @Override
                    public void onError() {
                        updateSendButton(messageInput.getText().toString());
                    }

                    @Override
                    public void onComplete() {
                        sendMessage(messageInput.getText().toString());
                    }
                };

                checkUseTime(talkJid, callback);
            }
        });
        bindViews(view);

        // Both values are pixel sizes read from dimension resources, for the open-graph image and
        // the favicon.
        metadataOffset = getResources().getDimensionPixelSize(R.dimen.open_graph_image_size);
        mainTabPosition = getResources().getDimensionPixelSize(R.dimen.open_graph_favicon_size);

        if (getServerConfig().isHighlightEnabled()) {
            // The cast and the pattern lookup happen only when highlighting is enabled. Otherwise
            // highlightPattern stays null.
            ApiClient apiClient = (ApiClient) getAppContainer();
            highlightPattern = apiClient.getHighlightPattern();
        }

        emptyView = view.findViewById(R.id.latestMessageLoadingArea);
        loadingView = view.findViewById(R.id.pastObjectLoadingArea);
        {
            attachmentMenu = view.findViewById(R.id.inputSucArea);
            final View menuTabArea = view.findViewById(R.id.menuTabArea);
            final View selectMenuButton = view.findViewById(R.id.buttonSelectMenu);
            attachButton = view.findViewById(R.id.buttonCloseTalkMenu);
            final TabLayout menuTab = view.findViewById(R.id.menuTab);
            final ViewPager2 menuPager = view.findViewById(R.id.menuPager);
            DisposableManager.add(i0.c(new Callable<Message2>() {

                @Override
                public Message2 call() throws Exception {
                    // The talk lookup runs inside the Callable. The menu pager and mention
                    // autocomplete are set up only in onSuccess.
                    return getSessionManager().findTalk(talkJid);
                }
            }).b(io.reactivex.w0.b_2.b()).a(io.reactivex.q0.d.a.a()).c(new io.reactivex.observers.e_2<Message2>() {

                @Override
                public void onSuccess(Message2 talk) {
                    // The menu pager replaces the input area only for a starred talk with at least
                    // one menu item.
                    if (talk.isStarred()) {
                        List<Profile3> profiles = getSessionManager().getMenuItems(talk.getSenderName());
                        if (CollectionChecks.isNotEmpty(profiles)) {
                            String previousPhone = "";
                            List<List<Profile3>> groupProfiles = new ArrayList<>();
                            List<Profile3> profileGroup = new ArrayList<>();
                            // Consecutive items with the same group name form one page
                            for (Profile3 profile : profiles) {
                                if (StringUtils.isEmpty(previousPhone) || !previousPhone.equals(profile.getPhone())) {
                                    profileGroup = new ArrayList<>();
                                    groupProfiles.add(profileGroup);
                                }
                                profileGroup.add(profile);
                                previousPhone = profile.getPhone();
                            }
                            menuPager.setAdapter(new TalkMenuPagerAdapter(getContext(), groupProfiles, TalkFragment.this));
                            attachmentMenu.setVisibility(View.GONE);
                            menuPager.setVisibility(View.VISIBLE);
                            menuTabArea.setVisibility(View.VISIBLE);
                            selectMenuButton.setVisibility(View.VISIBLE);
                            // Tabs appear only for two or more pages, each titled with the phone
                            // of its first item. A single page hides the strip with INVISIBLE,
                            // which keeps its space in the layout.
                            if (groupProfiles.size() > 1) {
                                menuTab.setVisibility(View.VISIBLE);
                                emojiTab = new TabLayoutMediator(
                                        menuTab,
                                        menuPager,
                                        (tab, position) -> {
                                            List<Profile3> profileGroup2 = groupProfiles.get(position);
                                            Profile3 profile = profileGroup2.get(0);
                                            tab.setText(profile.getPhone());
                                        });
                                // Attached here and detached in onDestroyView.
                                emojiTab.attach();
                            } else if (groupProfiles.size() == 1) {
                                menuTab.setVisibility(View.INVISIBLE);
                            }
                            attachButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    attachmentMenu.setVisibility(View.VISIBLE);
                                    menuPager.setVisibility(View.GONE);
                                    menuTabArea.setVisibility(View.GONE);
                                }
                            });
                            selectMenuButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    KeyboardUtils.hideKeyboard(getActivity());
                                    attachmentMenu.setVisibility(View.GONE);
                                    menuPager.setVisibility(View.VISIBLE);
                                    menuTabArea.setVisibility(View.VISIBLE);
                                    hideStampPanel();
                                    hideStickerPanel();
                                }
                            });
                        }
                    }
                    {
                        // Runs for every talk, starred or not. The threshold of 1 shows
                        // suggestions after a single typed character.
                        messageInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                        messageInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                MentionAdapter adapter = (MentionAdapter) parent.getAdapter();
                                MentionAdapter.MentionFilter filter = (MentionAdapter.MentionFilter) adapter.getFilter();
                                UserItem user = adapter.getItem(position);
                                if (user == null) {
                                    return;
                                }
                                // The set is created on the first pick. Picking the same user
                                // again adds no second entry, following UserItem equality.
                                if (expandedMessages == null) {
                                    expandedMessages = new HashSet<>(1);
                                }
                                expandedMessages.add(user);
                                // matchStart from the filter marks where the typed token begins,
                                // so the mention replaces that token.
                                addMention(user, filter.matchStart);
                            }
                        });

                        MentionAdapter adapter = new MentionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<UserItem>());
                        messageInput.setAdapter(adapter);
                        messageInput.setThreshold(1);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    // On failure neither the menu pager nor mention autocomplete is configured.
                    LOG.error("ensureUserWithVersion", t);
                    DisposableManager.clearDisposables();
                }
            }));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActionBarHost().setCustomView((View) null);
        // Static flag, reset whenever any instance's view is destroyed.
        feedAnimationPending = false;
        anchorView = null;
        // Mediators are detached and nulled so a recreated view attaches fresh ones instead of
        // reusing stale ones.
        if (emoticonTabMediator != null) {
            emoticonTabMediator.detach();
            emoticonTabMediator = null;
        }
        if (stampTabMediator != null) {
            stampTabMediator.detach();
            stampTabMediator = null;
        }
        if (emojiTab != null) {
            emojiTab.detach();
            emojiTab = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Input panels are reset before any menu action runs.
        resetInputPanels();
        switch (item.getItemId()) {
            case R.id.menuPushOn:
                loadMessage("true");
                break;
            case R.id.menuPushOff:
                loadMessage("false");
                break;
            case R.id.menuPinOn:
                updateTalkNotification(true);
                break;
            case R.id.menuPinOff:
                updateTalkNotification(false);
                break;
            case R.id.menuShow:
                openTalk();
                break;
            case R.id.menuHide:
                showHideTalkDialog();
                break;
            case R.id.menuReplyRequest:
                RestCallback callback = new RestCallback() {

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        sendShakeMessage();
                    }
                };

                checkUseTime(talkJid, callback);
                break;
            case android.R.id.home:
                getActivity().r().a(TalkListFragment.class.getName(), 0);
                // Home returns true here, so the superclass never sees it. Other handled items
                // break out and still reach super.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
