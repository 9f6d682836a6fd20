package com.pelsatix.messenger.view.fragment.muc;

import android.annotation.SuppressLint;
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
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.CustomButton;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.MentionAutoCompleteTextView;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.helper.ClipboardHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.screen.detail.MucDetailScreen;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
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
 * Chat screen for a multi-user room. It handles back navigation, file and location permission
 * results, per-message context menus, and the room options menu.
 */
public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener,
        MucMessageService.SummaryListener,
        MucMessageService.RoomListener,
        MucMessageService.MessageListener,
        KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        MucMessageService.CounterSource {
    static final TaggedLogger LOG3 = TaggedLogger.forClass(MucFragment.class);
    private static final String EMPTY_TEXT = "";
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;
    private static final int INDEX_FIRST = 0;
    private static final int MAX_PAGE_SIZE = 100;
    private static final int MODE_SINGLE = 1;
    private static final int MODE_MULTIPLE = 2;
    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_SERVER_ERROR = 500;
    private static final String MUC_TAG = "@muc";
    private static final String PACKAGE_KEY = "package";
    private static final String FETCH_LATEST_MESSAGES_ACTION = "fetchLatestMessages";
    private static final int LOAD_TIMEOUT_SECONDS = 60;
    private static final String TEMP_BITMAP_FILE = "temp.bitmap";
    private static final String ROOM_JID_KEY = "roomJid";
    private static final String STATUS_KEY = "status";
    private static final String SIZE_MEDIUM = "medium";
    private static final String SMALL_SIZE = "small";
    private static final String SIZE_XSMALL = "xsmall";
    private static final String TRUE_TEXT = "true";
    private static final String FALSE_TEXT = "false";
    private static final String COLON_TEXT = ":";
    private static final String FILTER_ALL = "all";
    private static final int MAX_ITEMS = 10;
    private static final long DELAY_MILLIS = 300L;
    private static SpannableStringBuilder EMPTY_BUILDER = new SpannableStringBuilder();
    private final int contentWidth;
    private final int maxVisibleItems;
    final Handler uiHandler;
    private boolean resumed;
    private boolean sendingLocation;
    private int unreadCount;
    private ImageButton emoticonButton;
    private boolean active = false;
    private OnBackPressedCallback backPressCallback;
    private AppPreferences currentUser;
    private KeyboardEventLinearLayout keyboardLayout;
    private LinearLayout actionBar;
    private TextView actionBarTitle;
    private ConstraintLayout bottomContainer;
    private ConstraintLayout replyPanel;
    private TextView replyNameText;
    private TextView replyMessageText;
    private ImageButton replyCancelButton;
    private Reply replyTarget = null;
    private RecyclerView messageList = null;
    private MessageAdapter messageAdapter = new MessageAdapter();
    private CustomButton sendButton;
    private View moreLoadingView;
    private ThrottleGuard chatAdapter;
    private boolean dialogShown = false;
    private MentionAutoCompleteTextView messageInput;
    private boolean atBottom;
    private ImageButton fileButton;
    private View customActionBarArea;
    private View contentView;
    private ViewPreference mentionHelper;
    private boolean keyboardShown;
    private List<UserItem> filteredCandidates;
    private Map<String, UserItem> candidatesById;
    private HashSet<UserItem> memberSet;
    private List<MentionSpan> mentionSpans = new ArrayList<>();
    private List<Member2> members;
    private Transfer room;
    private Pattern mentionPattern;
    private ImageView mentionIcon;
    private boolean autoScroll = true;
    private String currentJid;
    private String roomName;
    private boolean fileSendingEnabled = true;
    private boolean imageLoadEnabled = false;
    private Map<String, String> downloadPaths = new HashMap<>();
    private HashMap<String, Boolean> htmlLoaded = new HashMap<>();
    private HashMap<String, Boolean> gifFlags = new HashMap<>();
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> pendingHolders = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> openGraphLayouts = new HashMap<>();
    private HashSet<String> loadedIds = new HashSet<>();
    private boolean hiddenFlag = false;
    private boolean initialLoad = true;
    private boolean loadingFlag = false;
    private boolean enabledFlag = true;
    private boolean allowFileShare = false;
    private boolean isMentionSupported = false;
    private boolean blockedFlag = false;
    private boolean fullscreenFlag = false;
    private boolean dirtyFlag = false;
    private boolean emoticonPanelVisible = true;
    private final SparseArray<String> viewTextByIdMap = new SparseArray<>();
    /**
     * Tapping reload only closes the emoticon panel.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeEmoticonPanel();
        }
    };
    private ConstraintLayout contentContainer;
    private View footerView;
    private InlineMediaSettings settingFragment;
    private ImageView emojiIcon;
    private ViewPager2 emoticonPager;
    private ImageView attachIcon;
    private TalkDateFormatter bannerHelper;
    private ActivityResultLauncher<String> locationPermissionLauncher;
    Map<String, Member2> memberMap;
    private Timer locationTimer;
    private ActivityResultLauncher<String[]> fileChooserLauncher;
    private Location lastLocation2;
    private TabLayout emoticonTab;
    private TabLayoutMediator emoticonTabMediator;
    private StampAdapter stampFragment;
    private ViewPager2 viewPager;
    private String highlightedMessageId;
    private ConstraintLayout stampLayout;
    private TabLayout stampTabs;
    private boolean locationDialogShown;
    private int baseIndex;
    private RelativeLayout animatedPanel;
    private int headerHeight;
    private int halfScreenWidth;
    private int menuWidth;
    private List<String> allowedFileTypes;
    private Animation fadeAnimation;
    private Animation fadeAnimation2;
    String roomId;
    String languageCode;
    private TabLayoutMediator bottomTab;

    private Conversation resendMessage;
    private Conversation selectedMessage;
    private ActivityResultLauncher<String> permissionLauncher;

    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;
    private com.google.android.gms.location.k locationCallback;
    private Location lastLocation;
    private double latitude;
    private double longitude;

    private LocationRequest locationRequest;
    private com.google.android.gms.location.e_2 locationClient;
    String pendingUrl;
    String pendingMimeType;
    String pendingFileName;
    private TextView emptyText;

    /**
     * The no-arg Handler uses the looper of the thread that constructs the fragment.
     */
    public MucFragment() {
        contentWidth = 1;
        maxVisibleItems = 11;
        uiHandler = new Handler();
        resumed = false;
        sendingLocation = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes an open mention list or stamp picker. Only when neither is
                // shown does it leave the room.
                if (isMentionShown() || isStampPickerShown()) {
                    closeEmoticonPanel();
                } else {
                    // Pops every entry above the TalkListFragment entry. With flags 0, that entry
                    // itself stays on the stack.
                    getActivity().getSupportFragmentManager().popBackStack(TalkListFragment.class.getName(), 0);
                }
            }
        };
        // Bound to this fragment's lifecycle, so the callback is active only while the fragment is
        // started and is removed on destroy.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        // Launchers must be registered in onCreate, before the fragment is started. Registering
        // later throws IllegalStateException.
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // The picker returns null when the user cancels.
                if (uri == null) {
                    return;
                }

                final MucDetailScreen.MemberHolder holder = MucDetailScreen.fromUri(MucFragment.this, uri);
                if (holder == null) {
                    return;
                }

                // The size limit is checked before asking for confirmation, so oversized files
                // never reach the dialog.
                if (holder.getFileSize() > getDeviceService().getMaxFileSize()) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                    return;
                }

                activeDialog = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_file_send);
                ((ConfirmDialog) activeDialog).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        activeDialog.dismiss2();

                        // only images and videos can be sent
                        if (holder.getMimeType().contains("image") || holder.getMimeType().contains("video")) {
                            uploadFile(holder, uri);
                        } else {
                            ToastUtils.showError(getActivity(), R.string.toast_error_support_file);
                        }
                        return null;
                    }
                });
                ((ConfirmDialog) activeDialog).show2();
            }
        });

        // Image picking starts only after storage permission is granted. A denial shows a
        // cancel-only dialog.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            pickImage();
                        } else {
                            activeDialog = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_cancel, false);
                            ((ConfirmDialog) activeDialog).show2();
                        }
                    }
                });
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        // A denied location permission re-shows the permission dialog with its
                        // flag set.
                        if (isGranted) {
                            requestCurrentLocation();
                        } else {
                            showLocationPermissionDialog(true);
                        }
                    }
                });

        intentSenderLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // -1 is Activity.RESULT_OK. Location is requested only after the settings
                        // resolution succeeds; a cancel is just logged.
                        if (result.getResultCode() == -1) {
                            requestLocation();
                        } else {
                            LOG3.info("Location information grant has been cancelled.");
                        }
                    }
                });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Cleared on every menu build so a tag from an earlier long-pressed view is never reused
        // when this view has none.
        resendMessage = null;
        boolean isServerConnected = getNetworkState() == NetworkStatus.State.SERVER_CONNECTED;
        if (view instanceof TextView) {
            final String text = ((TextView) view).getText().toString();
            // The text is cached by view id so a copy item can read it after the menu closes. Only
            // the latest text per id is kept, so two rows sharing an id overwrite each other.
            viewTextByIdMap.put(view.getId(), text);
        }
        // A resend tag takes precedence. When it is present, only resend (while connected) and
        // delete are offered, and the selected-message items below are never added.
        resendMessage = (Conversation) view.getTag(R.id.TAG_KEY_RESEND_MESSAGE);
        if (resendMessage != null) {
            if (isServerConnected) {
                String mString = (String) getResources().getText(R.string.menu_resend);
                // Resend and delete share the view id as item id, so onContextItemSelected tells
                // them apart only by their title text. The titles added here and the strings
                // compared there must stay the same.
                menu.add(0, view.getId(), 0, mString);
            }
            String mString = (String) getResources().getText(R.string.menu_delete);
            menu.add(0, view.getId(), 0, mString);
            return;
        }

        selectedMessage = (Conversation) view.getTag(R.id.TAG_KEY_SELECTED_MESSAGE);
        if (selectedMessage != null) {
            boolean isLdapSupported = getDeviceService().isForwardingEnabled();
            // Stamp messages are never offered for forwarding, even when forwarding is enabled and
            // the server is connected.
            boolean isStampAndLdap = MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(selectedMessage.getColor());
            if (isLdapSupported && isServerConnected && !isStampAndLdap) {
                String mString = (String) getResources().getText(R.string.menu_forwarding);
                // Forwarding is the only item put in group 1. onContextItemSelected dispatches it
                // by group, not by item id, because its id is the view id.
                menu.add(1, view.getId(), 0, mString);
            }
            boolean isUsesDeleteMessageFeature = getNetworkService().isMessageDeleteEnabled();
            if (isUsesDeleteMessageFeature && isServerConnected) {
                String senderUserName = EMPTY_TEXT;
                try {
                    // If decryption fails, the name stays empty and the compared id becomes "@"
                    // plus the domain.
                    senderUserName = getMainActivity().getCrypto().decrypt(currentUser.getUsername());
                } catch (GeneralSecurityException ex) {
                    // falls back to an empty user name
                }
                String senderJid = senderUserName + "@" + currentUser.getDomain();
                // Delete is offered only for the user's own messages, matched as "name@domain"
                // against getSummary(). Pinned and archived messages are excluded even when they
                // are the user's own.
                boolean shouldShowDeleteOption = !selectedMessage.isPinned() && !selectedMessage.isArchived() && selectedMessage.getSummary().equals(senderJid);

                if (shouldShowDeleteOption) {
                    String mString = (String) getResources().getText(R.string.menu_delete);
                    menu.add(0, R.id.contextItemDeleteMessage, 0, mString);
                }
            }

            if (isServerConnected && !selectedMessage.isPinned()) {

                final MimeTypeUtils.MimeType type = MimeTypeUtils.MimeType.getByValue(selectedMessage.getColor());
                // Interactive types (buttons, drop-down, carousel) and stamps get neither tag nor
                // reply. Every other type gets both.
                switch (type) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_DROP_DOWN_BUTTON:
                    case TEXT_CAROUSEL:
                    case TEXT_STAMP:

                        break;
                    default:
                        String mString = (String) getResources().getText(R.string.menu_tag);
                        menu.add(0, R.id.contextItemTaggingMessage, 0, mString);
                        String rString = (String) getResources().getText(R.string.menu_reply);
                        menu.add(0, R.id.contextItemReplyMessage, 0, rString);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getGroupId() == 0) {
            switch (item.getItemId()) {
                case R.id.rowMessageText:
                    // Reads the text cached under this view id when the menu was built.
                    final String rowMessageText = viewTextByIdMap.get(R.id.rowMessageText);
                    ClipboardHelper.copyTextToClipboard(rowMessageText, getContext());
                    break;
                case R.id.contextItemDeleteMessage:
                    deleteMessage(selectedMessage);
                    break;
                case R.id.contextItemReplyMessage:
                    bindMessage(selectedMessage);
                    break;
                case R.id.contextItemTaggingMessage:
                    // Tagging and its member list both use the selected message's title.
                    List<Category> categories = getCacheService().getCategories(selectedMessage.getTitle());
                    showMembers(selectedMessage.getTitle(), categories);
                    break;
                case R.id.rowResendIcon:
                    String title = item.getTitle().toString();
                    if (title.equals(getResources().getText(R.string.menu_resend))) {
                        // Resend runs only after checkUseTime completes. On error nothing happens
                        // and the message stays unsent.
                        checkUseTime(room.getPath(), new RestCallback() {
                            @Override
                            public void onComplete() {
                                resend(resendMessage);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    } else if (title.equals(getResources().getText(R.string.menu_delete))) {
                        saveMessage(resendMessage);
                    }
                    // Returns directly, unlike the other cases, which break to the shared return
                    // below.
                    return true;
                case R.id.rowTranslationText:
                    final String rowTranslationText = viewTextByIdMap.get(R.id.rowTranslationText);
                    ClipboardHelper.copyTextToClipboard(rowTranslationText, getContext());
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (item.getGroupId() == 1) {
            // group 1 holds the forwarding item
            checkUseTime("anyone", new RestCallback() {
                @Override
                public void onComplete() {
                    forwardMessage(selectedMessage);
                }

                @Override
                public void onError() {
                }
            });
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Bundle arguments = getArguments();
        // Requires arguments holding the room jid and the status int.
        final String jid = arguments.getString(ROOM_JID_KEY);
        final MucStatus status = MucStatus.toMucStatus(arguments.getInt(STATUS_KEY));
        // The menu is cleared on every call so items from an earlier inflate do not pile up.
        // Invited rooms end with an empty menu, and room is not reloaded for them.
        menu.clear();
        if (MucStatus.INVITED == status) {
            return;
        }
        // Room is reloaded before the visibility checks below, which read it and the permission
        // helpers.
        room = getSettingsService().getRoom(jid);

        inflater.inflate(R.menu.muc, menu);
        ((MenuBuilder) menu).setOptionalIconsVisible(true);

        if (!canEditRoom()) {
            menu.findItem(R.id.mucEditRoomInfo).setVisible(false);
            menu.findItem(R.id.mucInvite).setVisible(false);
        }

        // Withdraw stays visible only for a room that is deleted and not yet synced.
        if (!room.isDeleted() || room.isSynced()) {
            menu.findItem(R.id.mucWithdraw).setVisible(false);
        }

        // Delete is shown only when canInvite() holds.
        if (!canInvite()) {
            menu.findItem(R.id.mucDelete).setVisible(false);
        }

        // Each on/off pair below always has exactly one item visible, chosen by the current state
        // for this jid.
        if (isPushEnabled(jid)) {
            menu.findItem(R.id.menuPushOn).setVisible(false);
            menu.findItem(R.id.menuPushOff).setVisible(true);
        } else {
            menu.findItem(R.id.menuPushOn).setVisible(true);
            menu.findItem(R.id.menuPushOff).setVisible(false);
        }

        if (isBlocked(jid)) {
            menu.findItem(R.id.menuPinOn).setVisible(false);
            menu.findItem(R.id.menuPinOff).setVisible(true);
        } else {
            menu.findItem(R.id.menuPinOn).setVisible(true);
            menu.findItem(R.id.menuPinOff).setVisible(false);
        }

        if (isMuted(jid)) {
            menu.findItem(R.id.menuShow).setVisible(false);
            menu.findItem(R.id.menuHide).setVisible(true);
        } else {
            menu.findItem(R.id.menuShow).setVisible(true);
            menu.findItem(R.id.menuHide).setVisible(false);
        }


        if (canManage()) {
            menu.findItem(R.id.menuReplyRequest).setVisible(true);
        } else {
            menu.findItem(R.id.menuReplyRequest).setVisible(false);
        }

    }


}
