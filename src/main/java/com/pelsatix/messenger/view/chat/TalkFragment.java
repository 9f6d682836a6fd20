package com.pelsatix.messenger.view.chat;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.CustomButton;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.SucMentionAutoCompleteTextView;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.helper.ClipboardHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Chat screen for one talk: message list, input bar, stamp and emoticon panels, context menus and
 * file and location launchers. Implements the service listeners so it gets message, user and
 * presence events.
 */
public final class TalkFragment extends BaseFragment implements
        MessageService.MessageServiceListener,
        UserService.UserListener,
        KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        PresenceService.PresenceListener,
        MessageService.CountProvider,
        TalkMenuAdapter.MenuClickListener {

    private static final int MAX_PERCENT = 100;
    private static final long TIMER_DELAY_MILLIS = 300L;
    static final TaggedLogger LOG = TaggedLogger.forClass(TalkFragment.class);
    private static final String EMPTY_STRING = "";
    private static final int MAX_INPUT_LINES = 10;
    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;

    private String exportFileName;
    private static final int INTERVAL_SECONDS = 60;

    private TalkDateFormatter loadingDialog;

    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_SERVER_ERROR = 500;
    private static final String PACKAGE_KEY = "package";

    private String locationAddress;

    private static final String FETCH_LATEST_MESSAGES = "fetchLatestMessages";

    private KeyboardEventLinearLayout keyboardLayout;

    private static final int REFRESH_INTERVAL_SECONDS = 60;

    private View loadingView;
    private Animation hideAnimation;
    private Animation fadeAnimation;
    private static final String TEMP_BITMAP_FILE_NAME = "temp.bitmap";


    private static final String TALK_JID_KEY = "talkJid";

    private static final String TALK_NAME_ARGUMENT = "talkName";

    private static final String SIZE_MEDIUM = "medium";

    private static final String SIZE_SMALL2 = "small";

    private static final String SIZE_XSMALL = "xsmall";

    private static final String STRING_TRUE = "true";

    private static final String STRING_FALSE = "false";

    private static final String SEPARATOR_COLON = ":";

    private View emptyView;

    private LinearLayout attachmentMenu;

    private String sessionId;
    String language;

    private ActivityResultLauncher<String[]> filePickerLauncher;

    private ActivityResultLauncher<String> storagePermissionLauncher;

    private ActivityResultLauncher<String> locationPermissionLauncher;

    private ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher;

    private String draftMessage;
    private Message2 currentUser;

    private FileRestService.FileContent downloadTask;

    private Location lastLocation;

    private static boolean feedAnimationPending = false;


    private View anchorView;
    String highlightedMessageId;

    private HashSet<com.pelsatix.messenger.view.invite.UserItem> expandedMessages;

    private SucMentionAutoCompleteTextView messageInput;
    private static SpannableStringBuilder mentionBuilder = new SpannableStringBuilder();

    private ViewPager2 emoticonPager;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetInputPanels();
        }
    };

    private com.google.android.gms.location.k locationClient2;

    private Conversation selectedMessage;
    private Conversation resendMessage;

    private boolean downloadEnabled;

    private Reply replyTarget = null;
    private com.pelsatix.messenger.view.invite.UserItem attachmentHelper;

    private ConstraintLayout stampContainer;
    private TabLayout stampTabLayout;
    private TabLayout bottomTabs;
    private ViewPager2 bottomPager;
    private com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings settingFragment;

    private double latitude;
    private double longitude;

    private com.google.android.gms.location.e_2 locationClient;
    private LocationRequest locationRequest;

    String locationUrl;
    private Location lastKnownLocation;
    private boolean isLocationRequesting;
    private Timer locationTimer;

    String currentMediaId;
    private View customActionBarArea;

    private String talkJid;

    private ConstraintLayout inputLayout;
    private ConstraintLayout bottomLayout;
    private RelativeLayout inputPanel;
    String draftMessage2;

    private ImageView previewImageView;

    private ConstraintLayout replyLayout;
    private TextView replySenderText;
    private TextView replyMessageText;
    private TextView titleText;
    private TextView statusText;

    private ImageButton attachButton;
    private ImageButton attachButton2;

    private ImageView attachIcon;
    private ImageView galleryIcon;
    private ImageView closeIcon;

    private ImageButton emoticonButton;

    private CustomButton sendButton;

    private ThrottleGuard inputBar;

    private int halfScreenWidth;

    private Map<String, String> downloadPaths = new HashMap<>();

    private HashMap<String, Boolean> gifCache = new HashMap<>();
    private HashMap<String, Boolean> gifLoaded = new HashMap<>();

    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> layoutsByUrl = new HashMap<>();

    private RecyclerView messageList = null;
    private MessageAdapter messageAdapter = new MessageAdapter();

    private boolean hasMentions = false;
    private boolean autoScroll = true;
    private boolean autoLoadEnabled = true;

    private int messageOffset;
    private int metadataOffset;

    private boolean downloadEnabledFlag = false;
    private Pattern highlightPattern;

    private HashSet<String> pendingMessageIds = new HashSet<>();
    private boolean isLoadingHistory = false;
    private boolean isAutoScrollEnabled = true;
    private boolean isLastPageReached = false;
    private boolean isInputEnabled = true;
    private boolean canReply = false;
    private boolean hasGroupOwner = false;
    private boolean hasStampHistory = false;
    private boolean isPanelOpened = false;

    private TabLayoutMediator mainTabListener;

    private TabLayoutMediator emojiTab;
    private TabLayoutMediator emoticonTabMediator;

    private boolean isMentionInserting = false;
    private boolean isAddingMention = false;
    private boolean emoticonReady = false;
    private boolean inputChanged;
    private String currentCategory;
    private List<MentionSpan> mentionSpans = new ArrayList<>();

    private com.pelsatix.messenger.AppPreferences chatSession;

    private OnBackPressedCallback backPressedCallback;

    private com.pelsatix.messenger.view.fragment.stamp.StampAdapter stampAdapter;
    private boolean cancelled;
    private boolean isKeyboardShown;

    private int mainTabPosition;
    private List<String> contactIds;

    private ViewPreference cursorCache;
    private String pendingStampId;
    private final SparseArray<String> viewTexts = new SparseArray<>();

    private final int minValue;
    private final int maxValue;
    final Handler handler;

    /**
     * The Handler is created with no looper argument, so it binds to the looper of the
     * constructing thread, normally the main thread.
     */
    public TalkFragment() {
        minValue = 1;
        maxValue = 11;
        handler = new Handler();
        isKeyboardShown = false;
        inputChanged = false;
    }

    /**
     * Group 0 holds the per-message actions and group 1 holds only forwarding, matching the groups
     * given in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 0) {
            switch (item.getItemId()) {
                case R.id.contextItemDeleteMessage:
                    confirmDeleteMessage(selectedMessage);
                    return true;
                case R.id.contextItemReplyMessage:
                    showReplyPreview(selectedMessage);
                    return true;
                case R.id.contextItemTaggingMessage:
                    List<Category> products = getCacheService().getCategoriesByTitle(selectedMessage.getTitle());
                    showSelectionList(selectedMessage.getTitle(), products);
                    return true;
                // The text was captured by view id in onCreateContextMenu; if no TextView with
                // this id opened the menu, the stored value is null.
                case R.id.rowMessageText:
                    ClipboardHelper.copyTextToClipboard(viewTexts.get(R.id.rowMessageText), getContext());
                    return true;
                case R.id.rowTranslationText:
                    ClipboardHelper.copyTextToClipboard(viewTexts.get(R.id.rowTranslationText), getContext());
                    return true;
                // Resend and delete for an unsent message are both added under the long-pressed
                // view's id, so the menu title is the only way to tell them apart.
                case R.id.rowResendIcon:
                    String title = item.getTitle().toString();
                    if (title.equals(getResources().getText(R.string.menu_resend))) {
                        // Resending waits for the checkUseTime callback; on error nothing is
                        // resent and no feedback is shown here.
                        checkUseTime(talkJid, new com.pelsatix.messenger.rest.RestCallback() {
                            @Override
                            public void onComplete() {
                                updateMessage2(resendMessage);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    } else if (title.equals(getResources().getText(R.string.menu_delete))) {
                        updateMessage(resendMessage);
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (item.getGroupId() == 1) {
            // Any item in group 1 forwards selectedMessage, whatever its item id.
            checkUseTime("anyone", new com.pelsatix.messenger.rest.RestCallback() {
                @Override
                public void onComplete() {
                    forwardMessage(selectedMessage);
                }

                @Override
                public void onError() {
                }
            });
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enabled from creation: back closes an open stamp or sticker panel first and only
        // otherwise leaves the talk.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isStampPanelVisible() || isStickerPanelVisible()) {
                    resetInputPanels();
                } else {
                    // Flags 0 pops down to the TalkListFragment entry and keeps that entry itself
                    // on the stack.
                    getActivity().getSupportFragmentManager().popBackStack(com.pelsatix.messenger.view.talklist.TalkListFragment.class.getName(), 0);
                }
            }
        };

        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // Activity result launchers must be registered before the fragment is started, which is
        // why all four are created in onCreate.
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // The picker returns a null Uri when the user backs out without choosing a file.
                if (uri == null) {
                    return;
                }

                com.pelsatix.messenger.view.screen.muc.MucDetailScreen.MemberHolder m = com.pelsatix.messenger.view.screen.muc.MucDetailScreen.buildHolder(TalkFragment.this, uri);
                if (m == null) {
                    return;
                }
                // ファイル容量をチェック
                if (m.getSize() > getDeviceService().getMaxFileSize()) {
                    ToastUtils.showToast(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                    return;
                }
                progressView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_file_send);
                ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog o) {
                        progressView.dismiss2();
                        // 画像と動画のみ送信
                        if (m.getMimeType().contains("image") || m.getMimeType().contains("video")) {
                            sendFile(m, uri);
                        } else {
                            // 画像と動画以外の場合にエラートースト表示
                            ToastUtils.showToast(getActivity(), R.string.toast_error_support_file);
                        }

                        return null;
                    }
                });
                ((ConfirmDialog) progressView).show2();
            }
        });

        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                if (isGranted) {
                    pickMedia();
                } else {
                    progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_cancel, false);
                    ((ConfirmDialog) progressView).show2();
                }
            }
        });

        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            requestLocation();
                        } else {
                            // Denial leads to the location permission dialog; true is passed for
                            // this case.
                            showLocationPermissionDialog(true);
                        }
                    }
                });

        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // RESULT_OK means the user accepted the location settings change, so
                        // updates can start; any other result only logs.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            startLocationUpdates();
                        } else {
                            LOG.info("Location information grant has been cancelled.");
                        }
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Cleared on every menu build so a resend target from an earlier long-press is not reused.
        resendMessage = null;

        // Resend, forward, delete, tag and reply all require a live server connection, not just
        // network reachability.
        boolean isOnline = getNetworkState() == NetworkStatus.State.SERVER_CONNECTED;

        // 文字列をコピーするためのTAG設定
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            viewTexts.put(v.getId(), text);
        }

        // Check if message needs to be resend.
        resendMessage = (Conversation) v.getTag(R.id.TAG_KEY_RESEND_MESSAGE);
        // A message waiting to be resent gets only resend and delete, and returns before
        // selectedMessage is set.
        if (resendMessage != null) {

            // Show resend menu if the system is online.
            if (isOnline) {
                String title = (String) getResources().getText(R.string.menu_resend);
                // Resend is offered only online; delete is always offered for an unsent message.
                menu.add(0, v.getId(), 0, title);
            }

            // Show delete menu.
            String title = (String) getResources().getText(R.string.menu_delete);
            menu.add(0, v.getId(), 0, title);
            return;
        }

        selectedMessage = (Conversation) v.getTag(R.id.TAG_KEY_SELECTED_MESSAGE);
        if (selectedMessage == null) {
            return;
        }

        boolean isForwardingEnabled = getDeviceService().isForwardingEnabled();
        // Stamp messages are never offered for forwarding.
        boolean isSticker = MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(selectedMessage.getColor());

        if (isForwardingEnabled && isOnline && !isSticker) {
            String title = (String) getResources().getText(R.string.menu_forwarding);
            // Group 1 so onContextItemSelected routes it to forwarding.
            menu.add(1, v.getId(), 0, title);
        }

        // Both the network service and the server connection state must report online before
        // delete is considered.
        if (getNetworkService().isOnline() && isOnline) {
            boolean isDeleted = false;

            String username = "";
            try {
                // Delete is offered only if the message summary equals the current user's
                // encrypted name at the session domain. An encryption failure is swallowed, and
                // the comparison then runs with whatever username holds.
                username = getMainActivity().getCipher().encrypt(chatSession.getUsername());
            } catch (GeneralSecurityException e) {
            }
            String email = username + "@" + chatSession.getDomain();

            // Pinned or archived messages are never deletable from this menu.
            if (!selectedMessage.isPinned() && !selectedMessage.isArchived()) {
                String summary = selectedMessage.getSummary();

                // Throws NullPointerException if the summary is null.
                if (summary.equals(email)) {
                    isDeleted = true;
                }
            }
            // Show delete menu if current message is posted by current user.
            if (isDeleted) {
                String title = (String) getResources().getText(R.string.menu_delete);
                menu.add(0, R.id.contextItemDeleteMessage, 0, title);
            }
        }

        if (isOnline && !selectedMessage.isPinned()) {
            MimeTypeUtils.MimeType mimeType = MimeTypeUtils.MimeType.getByValue(selectedMessage.getColor());

            // Interactive message types (buttons, drop-downs, carousels) and stamps get neither
            // tag nor reply.
            switch (mimeType) {
                case TEXT_BUTTON_HORIZONTAL:
                case TEXT_BUTTON_VERTICAL:
                case TEXT_DROP_DOWN_BUTTON:
                case TEXT_CAROUSEL:
                case TEXT_STAMP:
                    // Do nothing
                    break;
                default:
                    String title = (String) getResources().getText(R.string.menu_tag);
                    menu.add(0, R.id.contextItemTaggingMessage, 0, title);
                    title = (String) getResources().getText(R.string.menu_reply);
                    menu.add(0, R.id.contextItemReplyMessage, 0, title);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Reads the talk id from the arguments instead of the field, so the menu matches the talk
        // this fragment was opened with.
        String talkJid = getArguments().getString(TALK_JID_KEY);

        // Cleared before inflating so items from earlier inflations or other menu contributors do
        // not appear twice.
        menu.clear();

        inflater.inflate(R.menu.suc, menu);

        ((MenuBuilder) menu).setOptionalIconsVisible(true);

        // Each pair of items is kept mutually exclusive: only the action that flips the current
        // state is visible.
        if (enablePushNotification(talkJid)) {
            menu.findItem(R.id.menuPushOn).setVisible(false);
            menu.findItem(R.id.menuPushOff).setVisible(true);
        } else {
            menu.findItem(R.id.menuPushOn).setVisible(true);
            menu.findItem(R.id.menuPushOff).setVisible(false);
        }

        // isTalkHidden controls the pin items and isTalkPinned controls the show and hide items.
        if (isTalkHidden(talkJid)) {
            menu.findItem(R.id.menuPinOn).setVisible(false);
            menu.findItem(R.id.menuPinOff).setVisible(true);
        } else {
            menu.findItem(R.id.menuPinOn).setVisible(true);
            menu.findItem(R.id.menuPinOff).setVisible(false);
        }

        if (isTalkPinned(talkJid)) {
            menu.findItem(R.id.menuShow).setVisible(false);
            menu.findItem(R.id.menuHide).setVisible(true);
        } else {
            menu.findItem(R.id.menuShow).setVisible(true);
            menu.findItem(R.id.menuHide).setVisible(false);
        }

        if (isMediaEnabled()) {
            menu.findItem(R.id.menuReplyRequest).setVisible(true);
        } else {
            menu.findItem(R.id.menuReplyRequest).setVisible(false);
        }
    }

}
