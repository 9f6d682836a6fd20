/*
 * Drives the screen for one group room: the message list, an input field with mention suggestions,
 * emoticon and stamp pickers, reply and stamp previews, and an invitation panel shown while the
 * user's status is INVITED. The room JID and status come from the arguments that newInstance sets.
 * onViewCreated reads the room and its members, onResume registers the fragment as a listener on
 * the room message service and loads messages, and onPause unregisters it and saves the draft.
 * Loads and sends run off the UI thread through the async queue or RxJava Completables, and their
 * callbacks update shared fields such as room, currentJid (the paging cursor), memberMap and
 * memberSet before reloadMessages hands a fresh list to MessageAdapter. Sending, file picking,
 * resending, forwarding and stamp sends pass first through checkUseTime. URL previews, thumbnails
 * and stamps are fetched while rows bind, and per-URL maps let rows that show the same link share
 * one download.
 */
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
import com.pelsatix.messenger.dao.RoomUser;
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
import android.text.TextUtils;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.util.NotificationUtil;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.SafeTextWatcher;
import java.util.Locale;
import android.content.IntentSender;
import androidx.annotation.NonNull;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.service.BooleanHolder;
import com.pelsatix.messenger.service.EmoticonNotEnabledException;
import com.pelsatix.messenger.service.FileDisabledException;
import com.pelsatix.messenger.service.FileSendingNotAvailableException;
import com.pelsatix.messenger.service.MessageForbiddenWordException;
import com.pelsatix.messenger.service.MessageMaxLengthException;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.map.MapFragment;
import com.pelsatix.messenger.view.activity.MainActivity;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import android.location.Address;
import android.location.Geocoder;
import android.text.Spanned;
import android.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import com.google.android.gms.location.LocationResult;
import com.pelsatix.messenger.MucAffiliation;
import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.service.RoomMessagePage;
import com.pelsatix.messenger.util.CenteredImageSpan;
import com.pelsatix.messenger.view.Emoticons;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ScreenUtils;
import java.io.IOException;
import java.util.TimerTask;
import com.google.android.gms.location.LocationCallback;
import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TimePicker;
import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.service.MucDisabledException;
import com.pelsatix.messenger.service.MucNotEnabledException;
import com.pelsatix.messenger.service.PushDisabledException;
import com.pelsatix.messenger.service.TalkSettingsNotExistException;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.custom.TimePickerFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingDestinationFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingMessage;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.SystemServices;
import io.reactivex.schedulers.Schedulers;
import java.util.Date;
import java.util.concurrent.CancellationException;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsatix.messenger.ErrorCallback;
import com.pelsatix.messenger.ResultCallback;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.Attachment;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.rest.json.Response.UseTimeMessage;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.view.custom.YearMonthPickerFragment;
import com.pelsatix.messenger.view.dialog.MessageDialog;
import com.pelsatix.messenger.view.helper.SnackbarHelper;
import com.pelsatix.messenger.view.emoticon.EmoticonPagerAdapter;
import com.pelsatix.messenger.view.chat.PreviewFragment;
import com.pelsatix.messenger.view.tag.message.TaggingFragment;
import java.util.Objects;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Reminder;
import com.pelsatix.messenger.http.UploadLimitCountException;
import com.pelsatix.messenger.http.UploadLimitSizeException;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Set;
import io.reactivex.observers.DisposableCompletableObserver;
import android.animation.ValueAnimator;
import android.content.Context;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;
import com.pelsatix.messenger.view.custom.DatePickerFragment;
import com.pelsatix.messenger.view.adapter.SpinnerTextAdapter;
import java.util.Calendar;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.CarouselAction;
import com.pelsatix.messenger.dao.CarouselPanelRecord;
import com.pelsatix.messenger.view.fragment.profile.EditProfileFragment;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import android.view.Gravity;
import com.pelsatix.messenger.util.MimeTypeUtils.MimeType;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * Registers itself on the room message service as read-state, summary, room and message listener
 * while resumed, and as the keyboard layout's visibility listener. The room callbacks that act on
 * a room first compare the JID or path they receive with the shown room and return for any other
 * room; onRoomsSynced and onRoomAlert reload without that check. As CounterSource it reports the
 * caret position of the input field through getCount2, which MentionFilter uses.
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

    /**
     * Static builder shared by highlightMentions and linkifyMentions and by every instance of this
     * class: each call clears it, refills it and returns it, so a caller must finish with one
     * result before either method runs again.
     */
    private static SpannableStringBuilder EMPTY_BUILDER = new SpannableStringBuilder();
    private final int contentWidth;
    private final int maxVisibleItems;
    /**
     * Created in the constructor with new Handler(), so it posts to the looper of the thread that
     * built the fragment; used to bring timer and background work back to the views and to delay
     * scrolls and dialogs by 300 ms.
     */
    final Handler uiHandler;
    /**
     * Set by the location callback in requestLocation when a fix arrives; the timeout task reads
     * it to choose between giving up with an error and simply resetting it.
     */
    private boolean resumed;
    private boolean sendingLocation;
    private int unreadCount;
    private ImageButton emoticonButton;
    /**
     * Read through isMuted() in onResume: while it is true, onResume sends the stored location as
     * a postback and clears it again with setActive(false) once the send finishes.
     */
    private boolean active = false;
    /**
     * Enabled in onResume only when the fragment is visible and disabled in onPause, so this
     * screen handles back presses only while it is in front.
     */
    private OnBackPressedCallback backPressCallback;
    /**
     * App preferences taken from MainActivity in onViewCreated; they hold the stamp-panel state
     * saved in onStop, the storage-permission flag read by requestStoragePermission, and the user
     * name and domain that onCreateContextMenu joins into the user's own JID.
     */
    private AppPreferences currentUser;
    private KeyboardEventLinearLayout keyboardLayout;
    private LinearLayout actionBar;
    private TextView actionBarTitle;
    private ConstraintLayout bottomContainer;
    private ConstraintLayout replyPanel;
    private TextView replyNameText;
    private TextView replyMessageText;
    private ImageButton replyCancelButton;
    /**
     * Set by prepareReply and sent with the next text message; cleared after a successful send, by
     * the reply cancel button, and by clearReply when a stamp replaces the reply.
     */
    private Reply replyTarget = null; // 返信対象メッセージ
    private RecyclerView messageList = null;
    private MessageAdapter messageAdapter = new MessageAdapter();
    private CustomButton sendButton;
    private View moreLoadingView;
    /**
     * Throttle state keyed by "muc#" plus the room JID; onViewCreated registers a 60-second
     * duration for the fetchLatestMessages action.
     */
    private ThrottleGuard chatAdapter;
    /**
     * True when getAllStamps returns stamps; the stamp pager then has an extra first page with the
     * history icon, so tab position n shows stamp set n - 1.
     */
    private boolean dialogShown = false;
    private MentionAutoCompleteTextView messageInput;

    /**
     * Updated by the list's scroll listener: true when the list cannot scroll further down. Typing
     * and panel toggles copy it into keyboardShown, and showNewMessagePreview and onMessageDeleted
     * read it to choose between a notice and a direct scroll.
     */
    private boolean atBottom;
    private ImageButton fileButton;
    private View customActionBarArea;
    private View contentView;
    /**
     * Stores the paging cursor under the room's "muc#" key: loadMembers saves the cursor of the
     * first page with setString, and refreshCursor reads it back through getSetting on the next
     * initial load.
     */
    private ViewPreference mentionHelper;
    /**
     * Copy of atBottom taken when the user touches or types in the input or toggles a panel;
     * onKeyboardHidden and the delayed panel scrolls use it to return to the newest message only
     * if the list was at the bottom then.
     */
    private boolean keyboardShown;
    /**
     * Mention candidates rebuilt by MentionFilter: the room entry first, then each joined member
     * other than the user.
     */
    private List<UserItem> filteredCandidates;
    /**
     * UserItem per member name plus one for the room under its path; rebuilt by loadMembers2 and
     * read by MentionFilter and highlightMentions.
     */
    private Map<String, UserItem> candidatesById;
    /**
     * Members mentioned in the current input; created lazily, added to on suggestion picks and
     * draft highlighting, trimmed and sent by sendMessage, and cleared after a successful send.
     */
    private HashSet<UserItem> memberSet;
    /**
     * Mention spans overlapping the range of the current edit, collected in beforeTextChanged and
     * deleted together with their text in afterTextChanged.
     */
    private List<MentionSpan> mentionSpans = new ArrayList<>();
    /**
     * Stored members of the room from findMessagesByRoomId; used for the invitation grid, mention
     * candidates and draft highlighting.
     */
    private List<RoomUser> members;
    /**
     * The shown room, first read in onViewCreated and read again on resume, join, rename and
     * member changes; most service calls take its getPath or getJid value.
     */
    private Transfer room;
    /**
     * Set only when room highlighting is enabled; every place that highlights text checks it for
     * null first.
     */
    private Pattern mentionPattern;
    private ImageView mentionIcon;
    /**
     * True while older messages remain on the server, i.e. the loaded count is below the total;
     * the scroll listener starts a page request only while it holds.
     */
    private boolean autoScroll = true;
    /**
     * Paging cursor: loadMembers sets it from the first page, loadNextPage moves it to each older
     * page, and reloadMessages reads stored messages from it onward.
     */
    private String currentJid;
    private String roomName;
    /**
     * Network-side file policy from updateFileSendingState; when false, rows and the reference
     * dialog show attachments as plain names.
     */
    private boolean fileSendingEnabled = true;
    /**
     * Whether thumbnails are shown, taken from the network service's isPushEnabled in
     * updateFileSendingState; thumbnails also need the MIME type in allowedFileTypes.
     */
    private boolean imageLoadEnabled = false;
    /**
     * Thumbnail URL to local file path, or an empty string after a failed download; rows and the
     * reference dialog reuse a path only if the file still exists.
     */
    private Map<String, String> downloadPaths = new HashMap<>();


    /**
     * Per URL, whether an HTML card is shown; a present key means the URL needs no new download
     * and rows reuse the stored preview.
     */
    private HashMap<String, Boolean> htmlLoaded = new HashMap<>();

    /**
     * Per URL, whether an image preview is shown; like htmlLoaded, a present key means the
     * decision is already known.
     */
    private HashMap<String, Boolean> gifFlags = new HashMap<>();
    /**
     * Per URL, the row holders waiting for registerHolder's metadata download, keyed by the UUID
     * that onBindViewHolder assigns at each bind.
     */
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> pendingHolders = new HashMap<>();
    /**
     * Link position within each waiting row, stored under the same URL and UUID keys as
     * pendingHolders, so each row inserts its preview at its own place.
     */
    private HashMap<String, HashMap<UUID, Integer>> pendingPositions = new HashMap<>();

    /**
     * Per URL, the reference-dialog layouts waiting for loadUrlPreview, keyed by a random id per
     * call.
     */
    private HashMap<String, HashMap<UUID, LinearLayout>> openGraphLayouts = new HashMap<>();
    /**
     * URLs whose metadata download is running; shared by registerHolder and loadUrlPreview, so a
     * URL being fetched by either is not fetched again, and each finished download removes its
     * URL.
     */
    private HashSet<String> loadedIds = new HashSet<>();
    /**
     * True while an older page is loading, so the scroll listener starts one page request at a
     * time; loadNextPage's completion clears it.
     */
    private boolean hiddenFlag = false;
    /**
     * True until the first loadMembers completes; it blocks paging and keeps messages of the first
     * load from raising the new-message notice.
     */
    private boolean initialLoad = true;
    /**
     * Raised when a new-message notice is shown; while it is set, scrolling to the bottom marks
     * the room read. loadNextPage's completion clears it.
     */
    private boolean loadingFlag = false;
    /**
     * Guard of markAsRead: false while a mark-as-read task is running, so overlapping calls return
     * at once.
     */
    private boolean enabledFlag = true;
    private boolean allowFileShare = false;
    private boolean isMentionSupported = false;
    private boolean translationUsable = false;
    private boolean blockedFlag = false;
    /**
     * Raised by insertMention and setMentionEnabled; while set, the text watcher neither records
     * nor removes mention spans.
     */
    private boolean fullscreenFlag = false;
    /**
     * Set by loadMembers2 when the member list is rebuilt; MentionFilter rebuilds
     * filteredCandidates on its next run and clears it.
     */
    private boolean dirtyFlag = false;
    /**
     * Saved to preferences in onStop and read in onViewCreated; together with hasMore it decides
     * whether the emoticon button opens the emoticon pager. setupStampPanel and loadStamps clear
     * it when no stamp set exists.
     */
    private boolean emoticonPanelVisible = true;
    /**
     * Text of long-pressed text views keyed by view id, filled in onCreateContextMenu and read by
     * the copy items.
     */
    private final SparseArray<String> viewTextByIdMap = new SparseArray<>();
    /**
     * Shared row click listener: tapping any message row closes the keyboard and both pickers.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeEmoticonPanel();
        }
    };
    /**
     * Emoticon area found by bindViews; the null check in hideMentionPanel covers the time before
     * bindViews has run.
     */
    private ConstraintLayout contentContainer;
    private View footerView;
    /**
     * Preview settings loaded in onResume; rows and the reference dialog read the link and image
     * preview flags from it, and canShowImage passes it to the registration service.
     */
    private InlineMediaSettings settingFragment;
    private ImageView emojiIcon;
    private ViewPager2 emoticonPager;
    private ImageView attachIcon;
    /**
     * Formats the timestamps of rows and of the reference dialog through format2.
     */
    private TalkDateFormatter bannerHelper;
    private ActivityResultLauncher<String> locationPermissionLauncher;

    /**
     * Member name to RoomUser, rebuilt by loadMembers2; rows look senders up here and reload the
     * members once for an unknown sender.
     */
    Map<String, RoomUser> memberMap;
    /**
     * Timeout timer of requestLocation; the location callback or the timeout task cancels it.
     */
    private Timer locationTimer;
    private ActivityResultLauncher<String[]> fileChooserLauncher;
    /**
     * Location handed in through setLocation, which the location callback calls, and read by
     * sendLocationPostback.
     */
    private Location lastLocation2;
    private TabLayout emoticonTab;
    private TabLayoutMediator emoticonTabMediator;
    private StampAdapter stampFragment;
    private ViewPager2 viewPager;
    private String highlightedMessageId;
    private ConstraintLayout stampLayout;
    private TabLayout stampTabs;
    /**
     * Whether the last permission request began with a rationale dialog;
     * showLocationPermissionDialog(true) returns early when it did.
     */
    private boolean locationDialogShown;
    /**
     * Text limit from the network service, used as the base offset when paging falls back to
     * stored messages.
     */
    private int baseIndex;
    private RelativeLayout animatedPanel;
    /**
     * Preview image size, with menuWidth set beside it to the favicon size; both go to the
     * registration service when URL metadata is loaded.
     */
    private int headerHeight;
    /**
     * Half the display width, set in onViewCreated; the upper bound in applyImageSize, the
     * sampling width of link images and a size limit passed with URL metadata requests.
     */
    private int halfScreenWidth;
    private int menuWidth;
    /**
     * MIME types that may be shown as thumbnails, from getAllowedDomains; fetched in
     * updateFileSendingState when thumbnails are on, and again by rows or the reference dialog
     * while still empty.
     */
    private List<String> allowedFileTypes;
    private Animation fadeAnimation;
    private Animation fadeAnimation2;
    /**
     * Used as the message id of the location postback in sendLocationPostback.
     */
    String roomId;
    String languageCode;
    private TabLayoutMediator bottomTab;

    /**
     * Failed message behind the long-pressed resend icon, taken from its tag;
     * onContextItemSelected resends or removes it after the menu closes.
     */
    private Conversation resendMessage;
    /**
     * Delivered message behind the long-pressed view, taken from its tag; onContextItemSelected
     * deletes, replies to, tags or forwards it.
     */
    private Conversation selectedMessage;
    private ActivityResultLauncher<String> permissionLauncher;

    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;
    /**
     * Created per requestLocation call; stopLocationUpdates removes it in onPause and cleanUp.
     */
    private LocationCallback locationCallback;
    /**
     * The latest fix and, below it, its coordinates, stored by the location callback so
     * showLocation can open the map there.
     */
    private Location lastLocation;
    private double latitude;
    private double longitude;

    private LocationRequest locationRequest;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    /**
     * Strings copied into the location postback's url, token and data by sendLocationPostback.
     */
    String pendingUrl;
    String pendingMimeType;
    String pendingFileName;
    /**
     * Text view inside the new-message notice area; showNewMessagePreview writes the preview into
     * it.
     */
    private TextView emptyText;

    public MucFragment() {
        contentWidth = 1;
        maxVisibleItems = 11;
        uiHandler = new Handler();
        resumed = false;
        sendingLocation = false;
    }

    /**
     * Registers the back handler and all four activity-result launchers here because
     * registerForActivityResult must run before the fragment reaches the STARTED state; the
     * launchers are launched later from requestPermission, pickImage and requestCurrentLocation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the emoticon area or the stamp picker is open, back closes the panels and the
        // keyboard; otherwise it pops the back stack down to the talk list entry, where flag 0
        // keeps that entry itself on the stack.
        backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isMentionShown() || isStampPickerShown()) {
                    closeEmoticonPanel();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack(TalkListFragment.class.getName(), 0);
                }
            }
        };
        // Passing this fragment as owner ties the callback to the fragment's lifecycle, so it is
        // removed with the fragment.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        // OpenDocument hands back null when the picker is dismissed, and nothing happens then. A
        // chosen document is described through MucDetailScreen.fromUri; a null description also
        // ends the flow.
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                if (uri == null) {
                    return;
                }

                final MucDetailScreen.MemberHolder holder = MucDetailScreen.fromUri(MucFragment.this, uri);
                if (holder == null) {
                    return;
                }

                // Files above the device service's byte limit are refused before any dialog
                // appears, e.g. a 30,000,000-byte video against a 20,000,000-byte limit.
                if (holder.getSize() > getDeviceService().getMaxFileSizeBytes()) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                    return;
                }

                // The confirmation dialog is kept in progressView; the send runs from the listener
                // passed to setNegativeListener, which dismisses the dialog and then checks the
                // MIME type before uploading.
                progressView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_file_send);
                ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        progressView.dismiss2();

                        // only images and videos can be sent
                        if (holder.getMimeType().contains("image") || holder.getMimeType().contains("video")) {
                            uploadFile(holder, uri);
                        } else {
                            ToastUtils.showError(getActivity(), R.string.toast_error_support_file);
                        }
                        return null;
                    }
                });
                ((ConfirmDialog) progressView).show2();
            }
        });

        // Result of the storage request started by requestPermission(10): a grant goes straight on
        // to pickImage, a denial shows the permission-cancel dialog and nothing more.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            pickImage();
                        } else {
                            progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_cancel, false);
                            ((ConfirmDialog) progressView).show2();
                        }
                    }
                });
        // Result of requestPermission(1): a grant restarts requestCurrentLocation, which now
        // passes its permission check; a denial calls showLocationPermissionDialog(true), which
        // offers the app settings page unless a rationale dialog already ran for this request.
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            requestCurrentLocation();
                        } else {
                            showLocationPermissionDialog(true);
                        }
                    }
                });

        // Result of the location-settings resolution launched from requestCurrentLocation. -1 is
        // Activity.RESULT_OK, so only an accepted resolution goes on to requestLocation; a refusal
        // is only logged.
        intentSenderLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == -1) {
                            requestLocation();
                        } else {
                            LOG3.info("Location information grant has been cancelled.");
                        }
                    }
                });

    }

    /**
     * Builds the long-press menu from tags that MessageAdapter sets on row views:
     * TAG_KEY_RESEND_MESSAGE on the resend icon of a failed message and TAG_KEY_SELECTED_MESSAGE
     * on the parts of a delivered one. The message is kept in resendMessage or selectedMessage for
     * onContextItemSelected, which runs after the menu closes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Cleared first so a failed message from an earlier menu cannot be acted on when this view
        // carries no resend tag.
        resendMessage = null;
        boolean isServerConnected = getNetworkState() == NetworkStatus.State.SERVER_CONNECTED;
        // The text is kept under the view id because onContextItemSelected only sees the menu
        // item, whose id is that same view id for the copy entries.
        if (view instanceof TextView) {
            final String text = ((TextView) view).getText().toString();
            viewTextByIdMap.put(view.getId(), text);
        }
        // Failed messages get resend, only while connected to the server, and delete. Both items
        // share the view's id, so onContextItemSelected tells them apart by title, and the method
        // returns before any entries for delivered messages are added.
        resendMessage = (Conversation) view.getTag(R.id.TAG_KEY_RESEND_MESSAGE);
        if (resendMessage != null) {
            if (isServerConnected) {
                String mString = (String) getResources().getText(R.string.menu_resend);
                menu.add(0, view.getId(), 0, mString);
            }
            String mString = (String) getResources().getText(R.string.menu_delete);
            menu.add(0, view.getId(), 0, mString);
            return;
        }

        selectedMessage = (Conversation) view.getTag(R.id.TAG_KEY_SELECTED_MESSAGE);
        if (selectedMessage != null) {
            // The forwarding item goes into group 1, which onContextItemSelected handles apart
            // from group 0. It needs the chat policy enabled, a server connection, and a message
            // whose getColor() value is not the stamp MIME value.
            boolean isLdapSupported = getDeviceService().isChatPolicyEnabled();
            boolean isStampAndLdap = MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(selectedMessage.getColor());
            if (isLdapSupported && isServerConnected && !isStampAndLdap) {
                String mString = (String) getResources().getText(R.string.menu_forwarding);
                menu.add(1, view.getId(), 0, mString);
            }
            // Deletion is offered only when history sync is enabled and the server is connected,
            // and then only for a message that is neither pinned nor archived and whose sender
            // equals the user's own JID.
            boolean isUsesDeleteMessageFeature = getNetworkService().isHistorySyncEnabled();
            if (isUsesDeleteMessageFeature && isServerConnected) {
                String senderUserName = EMPTY_TEXT;
                // The stored user name is decrypted through the repository; on
                // GeneralSecurityException it stays empty and the JID is built as "@" plus the
                // domain.
                try {
                    senderUserName = getAppContainer().getRepository().getEncryptedValue(currentUser.getUsername());
                } catch (GeneralSecurityException ex) {
                    // falls back to an empty user name
                }
                String senderJid = senderUserName + "@" + currentUser.getDomain();
                boolean shouldShowDeleteOption = !selectedMessage.isPinned() && !selectedMessage.isArchived() && selectedMessage.getSummary().equals(senderJid);

                if (shouldShowDeleteOption) {
                    String mString = (String) getResources().getText(R.string.menu_delete);
                    menu.add(0, R.id.contextItemDeleteMessage, 0, mString);
                }
            }

            // Tagging and reply are offered for unpinned messages while connected, except for the
            // button, drop-down, carousel and stamp types, which fall into the empty case.
            if (isServerConnected && !selectedMessage.isPinned()) {

                final MimeTypeUtils.MimeType type = MimeTypeUtils.MimeType.getByValue(selectedMessage.getColor());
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

    /**
     * Dispatches the menu built in onCreateContextMenu. Group 0 holds copy, delete, reply, tag and
     * the resend pair; group 1 holds forwarding; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getGroupId() == 0) {
            switch (item.getItemId()) {
                case R.id.rowMessageText:
                    // Reads the text stored under the view id by onCreateContextMenu; row text and
                    // translation text use separate view ids, so each copy item gets the text of
                    // its own view.
                    final String rowMessageText = viewTextByIdMap.get(R.id.rowMessageText);
                    ClipboardHelper.copyTextToClipboard(rowMessageText, getContext());
                    break;
                case R.id.contextItemDeleteMessage:
                    confirmDeleteMessage(selectedMessage);
                    break;
                case R.id.contextItemReplyMessage:
                    bindMessage(selectedMessage);
                    break;
                case R.id.contextItemTaggingMessage:
                    // Looks up the message's tags by its getTitle() value and opens
                    // TaggingFragment with them.
                    List<Category> categories = getCacheService().getTaggedMessageList(selectedMessage.getTitle());
                    showMembers(selectedMessage.getTitle(), categories);
                    break;
                case R.id.rowResendIcon:
                    // Resend and delete share this item id, so the title decides. Resend runs only
                    // after checkUseTime succeeds or its warning is confirmed; delete calls
                    // saveMessage at once. This case returns directly instead of breaking.
                    String title = item.getTitle().toString();
                    if (title.equals(getResources().getText(R.string.menu_resend))) {
                        checkUseTime(room.getPath(), new RestCallback() {
                            @Override
                            public void onComplete() {
                                persistMessage(resendMessage);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    } else if (title.equals(getResources().getText(R.string.menu_delete))) {
                        saveMessage(resendMessage);
                    }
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
                    // Forwarding is checked with the literal key "anyone" instead of the room
                    // path; the destination picker opens only once the check completes.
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

    /**
     * Rebuilds the whole options menu on each call; invalidateOptionsMenu, called after joins and
     * setting changes, brings the activity back here so the items follow the latest room and talk
     * settings.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Bundle arguments = getArguments();
        final String jid = arguments.getString(ROOM_JID_KEY);
        // An invited user gets an empty menu: the menu is cleared and the method returns before
        // the room is looked up or the menu inflated.
        final MucStatus status = MucStatus.toMucStatus(arguments.getInt(STATUS_KEY));
        menu.clear();
        if (MucStatus.INVITED == status) {
            return;
        }
        // Re-reads the room so the withdraw rule below uses its current deleted and synced flags.
        room = getSettingsService().getRoom(jid);

        // The cast to MenuBuilder that follows is a restricted AppCompat class; it turns on icons
        // in the overflow menu and is why the method carries SuppressLint.
        inflater.inflate(R.menu.muc, menu);
        ((MenuBuilder) menu).setOptionalIconsVisible(true);

        // Editing and inviting share canEditRoom; when it is false both items are hidden.
        if (!canEditRoom()) {
            menu.findItem(R.id.mucEditRoomInfo).setVisible(false);
            menu.findItem(R.id.mucInvite).setVisible(false);
        }

        // Withdraw stays visible only for a room that is deleted and not synced; any other
        // combination hides it.
        if (!room.isDeleted() || room.isSynced()) {
            menu.findItem(R.id.mucWithdraw).setVisible(false);
        }

        // The delete item follows canInvite, which uses the same policy switch as canEditRoom.
        if (!canInvite()) {
            menu.findItem(R.id.mucDelete).setVisible(false);
        }

        // Each of the three pairs shows exactly one of its two items, chosen from the current talk
        // setting, so the menu offers the opposite action; e.g. enabled push shows only
        // menuPushOff.
        if (isPushEnabled(jid)) {
            menu.findItem(R.id.menuPushOn).setVisible(false);
            menu.findItem(R.id.menuPushOff).setVisible(true);
        } else {
            menu.findItem(R.id.menuPushOn).setVisible(true);
            menu.findItem(R.id.menuPushOff).setVisible(false);
        }

        // menuPinOn and menuPinOff follow isBlocked, which asks the sync service's isTalkHidden.
        if (isBlocked(jid)) {
            menu.findItem(R.id.menuPinOn).setVisible(false);
            menu.findItem(R.id.menuPinOff).setVisible(true);
        } else {
            menu.findItem(R.id.menuPinOn).setVisible(true);
            menu.findItem(R.id.menuPinOff).setVisible(false);
        }

        // menuShow and menuHide follow isMuted(jid), which asks the sync service's isTalkPinned.
        if (isMuted(jid)) {
            menu.findItem(R.id.menuShow).setVisible(false);
            menu.findItem(R.id.menuHide).setVisible(true);
        } else {
            menu.findItem(R.id.menuShow).setVisible(true);
            menu.findItem(R.id.menuHide).setVisible(false);
        }


        // The reply-request item follows canManage, which returns the device service's
        // isMucAllowed flag.
        if (canManage()) {
            menu.findItem(R.id.menuReplyRequest).setVisible(true);
        } else {
            menu.findItem(R.id.menuReplyRequest).setVisible(false);
        }

    }
    private boolean hasMore = false;
    private ImageView imagePreview;

    /**
     * Inflates the room layout and wires the input, send, reply and preview listeners; the room
     * itself is read later in onViewCreated, so these handlers read the room field when they run,
     * not when they are built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.pelsatix.messenger.R.layout.fragment_muc, container, false);
        setHasOptionsMenu(true);
        messageList = view.findViewById(com.pelsatix.messenger.R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // stackFromEnd makes a short history sit at the bottom of the list, next to the input
        // field.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // The keyboard-aware layout is the activity's base layout, not part of this fragment's
        // view; onResume adds this fragment as its listener and onPause removes it.
        keyboardLayout = getActivity().findViewById(com.pelsatix.messenger.R.id.layoutBase);
        // Location information.
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        // Pick an image when clicked, asking for the storage permission first if needed.
        fileButton = view.findViewById(com.pelsatix.messenger.R.id.buttonSelectGallery);
        // The gallery button runs checkUseTime first; after it completes, a full room stops the
        // flow, a missing storage permission starts the request (pickImage then runs from the
        // permission callback), and otherwise the picker opens directly.
        fileButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View view) {
                checkUseTime(room.getPath(), new RestCallback() {
                    @Override
                    public void onComplete() {
                        if (!checkMemberLimit(getRoom().getOid())) {
                            // User limit exceeded.
                            return;
                        }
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
        // Fade-in and fade-out animations of the latest-message notice; showInputPanel and
        // hideAnimatedPanel start them as they toggle the area.
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), com.pelsatix.messenger.R.anim.show_latest_message_notice);
        fadeAnimation2 = AnimationUtils.loadAnimation(getActivity(), com.pelsatix.messenger.R.anim.hide_latest_message_notice);
        // Tapping the notice jumps to the newest message and marks the room read; scrollToLatest
        // also hides the notice.
        animatedPanel = view.findViewById(com.pelsatix.messenger.R.id.latestMucMessageNoticeArea);
        animatedPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jump to the latest messages.
                scrollToLatest();
                markAsRead();
            }
        });
        // Text input area.
        messageInput = view.findViewById(com.pelsatix.messenger.R.id.textViewInputMucMessage);
        messageInput.setNextFocusLeftId(com.pelsatix.messenger.R.id.textViewInputMucMessage);
        messageInput.setNextFocusRightId(com.pelsatix.messenger.R.id.textViewInputMucMessage);
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Remember whether the list was scrolled to the bottom.
                keyboardShown = atBottom;
                // Opening the keyboard closes both pickers so the input panel and the keyboard are
                // not shown together.
                hideMentionPanel();
                hideStampPicker();
                // It is necessary to return false so that the keyboard is displayed.
                return false;
            }
        });
        // Together these callbacks delete a mention as a whole: spans touched by an edit are
        // recorded before the change and removed with their full text after it.
        messageInput.addTextChangedListener(new SafeTextWatcher() {
            @Override
            protected void onTextChangedDistinct(CharSequence s, int start, int before, int count) {
                // Each edit copies atBottom into keyboardShown so the keyboard-hidden callback
                // knows whether to scroll back to the newest message, and refreshes the send
                // button from the new text.
                keyboardShown = atBottom;

                updateSendButton(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Skipped while fullscreenFlag is raised by insertMention, whose own setSpan and
                // setSelection calls would otherwise be treated as edits of a mention.
                if (!blockedFlag && !fullscreenFlag) {
                    // count > 0 means existing characters are being replaced or deleted; pure
                    // insertions leave mentions alone.
                    if (count > 0) {
                        int end = start + count;
                        Editable editable = messageInput.getEditableText();
                        MentionSpan[] spans = editable.getSpans(start, end, MentionSpan.class);

                        // Record the mention spans that overlap the range about to be changed.
                        for (MentionSpan span : spans) {
                            int spanStart = editable.getSpanStart(span);
                            int spanEnd = editable.getSpanEnd(span);
                            if (spanStart < 0 || spanEnd < 0) break;
                            // Overlap test on half-open ranges. Example: start 5 and count 2 give
                            // end 7; a span over 3..8 is recorded because 3 < 7 and 8 > 5, while a
                            // span over 7..10 is not.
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
                        // A span whose start equals its end covers no text and is skipped;
                        // otherwise the span and all of its characters go, so deleting one letter
                        // of "@Alice" removes the whole mention.
                        if (spanStart != spanEnd) {
                            editable.removeSpan(span);
                            editable.delete(spanStart, spanEnd);
                        }
                    }
                    // Emptied so the next edit starts with a fresh set of overlapping spans.
                    mentionSpans.clear();
                }
            }
        });
        // The comma tokenizer decides which part of the text the auto-complete replaces with the
        // picked suggestion; MentionFilter finds the mention itself with its own patterns.
        messageInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // A picked suggestion is remembered in memberSet, which sendMessage later trims to the
        // names still present in the text, and is styled by insertMention from the filter's
        // matchStart.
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
                insertMention(selected, filter.matchStart);
            }
        });
        // Transmission button.
        sendButton = view.findViewById(com.pelsatix.messenger.R.id.buttonSendMucMessage);
        sendButton.setEnabled(false);
        // The button is greyed and disabled before the asynchronous use-time check so a second tap
        // cannot send twice. On error its state is rebuilt from the current text; on success
        // sendMessage reads the text as it is then.
        sendButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View view) {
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
        // Cancelling the reply also drops replyTarget, so the next message is sent without a
        // reference.
        replyCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyPanel.setVisibility(View.GONE);
                replyMessageText.setText("");
                replyNameText.setText("");
                replyTarget = null;
            }
        });
        // Stamp preview.
        bottomContainer = view.findViewById(com.pelsatix.messenger.R.id.stampPreviewArea);
        emojiIcon = view.findViewById(com.pelsatix.messenger.R.id.stampPreview);
        // Cancels the stamp preview.
        ImageButton clearImageButton = view.findViewById(com.pelsatix.messenger.R.id.buttonStampCancel);
        // Closes the stamp preview and forgets the previewed stamp, so the next tap on any stamp
        // previews again instead of sending.
        clearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImagePreview();
            }
        });
        // Move the focus to a harmless location so that the keyboard does not appear from the beginning.
        view.setFocusableInTouchMode(true);
        // Focus goes to the root view, which was made focusable in touch mode for this, so the
        // input field does not take focus when the screen opens.
        view.requestFocus();
        // Finds the emoticon views and wires the emoticon buttons; afterAuthRetry calls it again
        // to rebuild them.
        bindViews(view);
        Resources res = getResources();
        // Pixel sizes passed along with URL metadata requests, so link-preview images and favicons
        // come at the sizes the rows draw.
        headerHeight = res.getDimensionPixelSize(com.pelsatix.messenger.R.dimen.open_graph_image_size);
        menuWidth = res.getDimensionPixelSize(R.dimen.open_graph_favicon_size);
        // mentionPattern stays null unless room highlighting is enabled; the app container is cast
        // to ApiClient to obtain it.
        if (getSettingService().isRoomHighlightEnabled()) {
            mentionPattern = ((ApiClient) getAppContainer()).smartDeviceAuthNeeded();
        }
        // Loading indicators for the newest messages and for older pages, and the invitation panel
        // that showInvitees shows for invited users.
        contentView = view.findViewById(R.id.latestMessageLoadingArea);
        moreLoadingView = view.findViewById(R.id.pastObjectLoadingArea);
        footerView = view.findViewById(com.pelsatix.messenger.R.id.invitation);
        actionBar = view.findViewById(R.id.inputMucArea);
        return view;
    }

    /**
     * Detaches both tab mediators so their tab layouts and pagers drop the listeners tied to this
     * view; nulling the fields keeps the next bindViews or setupStampPanel from detaching a
     * mediator of the destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActionBar().setCustomView(null);
        if (bottomTab != null) {
            bottomTab.detach();
            bottomTab = null;
        }
        if (emoticonTabMediator != null) {
            emoticonTabMediator.detach();
            emoticonTabMediator = null;
        }
    }

    /**
     * Panels and keyboard are closed before any menu action. Apart from home, which returns true
     * at once, each case starts its action and then falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        closeEmoticonPanel();
        int itemId = item.getItemId();
        switch (itemId) {
            // Back button
            case android.R.id.home:
                // Move to list screen.
                final String tag = TalkListFragment.class.getName();
                getActivity().getSupportFragmentManager().popBackStack(tag, 0);
                return true;
            case R.id.mucShowUsers:
                openMucDetailMenu();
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
                // The push pair passes the string "true" or "false" through updateRoomName to the
                // sync service's setTalkSetting.
                updateRoomName("true");
                break;
            case R.id.menuPushOff:
                updateRoomName("false");
                break;
            case R.id.menuPinOn:
                // The pin pair passes true or false through setMuted to the sync service's
                // setTalkNotification.
                setMuted(true);
                break;
            case R.id.menuPinOff:
                setMuted(false);
                break;
            case R.id.menuReplyRequest:
                // A reply request goes through the use-time check and the member limit before
                // sendShake sends the system message.
                checkUseTime(room.getPath(), new RestCallback() {
                    @Override
                    public void onComplete() {
                        if (!checkMemberLimit(getRoom().getOid())) {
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
                openInviteMembers(getRoom().getPath());
                break;
            case R.id.mucEditRoomInfo:
                openMucProfile(getRoom().getPath(), TalkType.MUC);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors onResume: the talk stops being the active one, the four service listeners and the
     * keyboard listener are removed, and the back handler is disabled so other screens receive
     * back presses. The input text is stored as this room's draft.
     */
    @Override
    public void onPause() {
        super.onPause();
        getAppContainer().setActiveTalk(null);
        getSettingsService().removeReadStateListener(this);
        getSettingsService().removeSummaryListener(this);
        getSettingsService().removeRoomListener(this);
        getSettingsService().removeMessageListener(this);
        keyboardLayout.removeListener(this);
        backPressCallback.setEnabled(false);
        // Save the text so far in the input field as a draft.
        getChatService().saveDraft(room.getPath(), messageInput.getText().toString());
        // Stops location updates so a request started by requestLocation does not keep calling
        // back into the paused screen.
        stopLocationUpdates();
    }

    /**
     * Runs on every return to the screen: it registers the listeners, re-reads the room and
     * settings, restores the draft and loads the newest messages.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Makes this room the active talk and cancels notifications already posted for it.
        getAppContainer().setActiveTalk(getRoom().getPath());
        NotificationUtil.cancelNotificationsFor(getContext(), getRoom().getPath());
        // Handle the back key only while this screen is visible.
        if (isVisible()) {
            backPressCallback.setEnabled(true);
        }
        getSettingsService().addReadStateListener(this);
        getSettingsService().addSummaryListener(this);
        getSettingsService().addRoomListener(this);
        getSettingsService().addMessageListener(this);
        keyboardLayout.addListener(this);

        refreshProfiles();
        // Rebuilds the stamp panel with the first tab selected; it returns at once when stamps are
        // disabled or no stamp set is stored.
        setupStampPanel(getView(), 0);
        // Re-reads the room by its oid so a rename made while the screen was paused reaches the
        // action bar title.
        room = getSettingsService().findRoomById(room.getOid());
        if (actionBarTitle != null) {
            actionBarTitle.setText(room.getName());
        }
        invalidateMenu();
        // Loads messages: on the first call it also restores the saved cursor and shows the stored
        // messages before the network result arrives.
        loadMembers();
        String draft = getChatService().loadDraft(room.getPath());
        // Set to input field only if there is a draft.
        if (StringUtils.isNotEmpty(draft)) {
            // highlightMentions styles known member names and adds them to memberSet, so mentions
            // restored from a draft are still sent as mentions.
            Spannable spannable = highlightMentions(EmoticonHelper.applyEmoticons(getActivity(), draft, "small"), members);
            messageInput.setText(spannable, TextView.BufferType.EDITABLE);
        }
        // Get settings value.
        settingFragment = getRoomService().loadSettings();
        // Get the Html flag and the Gif flag from the settings.
        htmlLoaded = getRegistrationService().getDisabledUrlPreviews(settingFragment);
        // The two maps are replaced with what the registration service derives from the current
        // settings; rows treat a URL present in either map as decided and skip its download.
        gifFlags = getRegistrationService().getEnabledUrlPreviews(settingFragment);

        // The member-limit check runs only when the user's status is not INVITED.
        MucStatus status = MucStatus.toMucStatus(getArguments().getInt("status"));

        if (MucStatus.INVITED != status) {
            checkMemberLimit(getRoom().getOid());
        }
        // The translation target falls back to the device language when the setting holds
        // "default", e.g. "en" on a device set to English; rows compare it with each message's
        // detected language.
        languageCode = getSettingService().getTranslationLanguage();
        if (languageCode.equals("default")) {
            languageCode = Locale.getDefault().getLanguage();
        }
        // isMuted() reads the flag set through setActive. When it is set, the stored location goes
        // out as a postback on the async queue, and the completion hides the progress and clears
        // the flag whether the send succeeded or failed.
        if (isMuted()) {
            getMainActivity().showProgress(getText(R.string.dialog_progress_message_sending));
            getAsyncQueue().submitRunnable(new Runnable() {
                @Override
                public void run() {
                    sendLocationPostback();
                }
            }).addResultListener(new ResultListener<Void>() {
                @Override
                public void onResult(Void result) {
                    // Only if the transmission is successful.
                    ToastUtils.show(getContext(), R.string.toast_info_message_send_location_success);
                }
            }).addFailureListener(new FailureListener() {
                @Override
                public void onFailure(Throwable throwable) {
                    ToastUtils.showError(getMainActivity(), getString(R.string.toast_error_send_data) + "\n" + throwable.getMessage());
                    LOG3.error("POSTBACK failure", throwable);
                }
            }).addCompletionListener(new CompletionListener() {
                @Override
                public void onComplete() {
                    getMainActivity().hideProgress();
                    setActive(false);
                }
            });

        }

    }

    /**
     * Saves which panel the emoticon button opens, so the choice survives until the next
     * onViewCreated reads it back.
     */
    @Override
    public void onStop() {
        super.onStop();
        currentUser.setOpenStampTabFrag(emoticonPanelVisible);
        currentUser.commit();
    }

    /**
     * Reads the room and members and builds everything that depends on them; it runs after
     * onCreateView, so the views found there already exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Half the display width bounds preview and thumbnail sizes; a 1080-pixel-wide display
        // gives 540.
        halfScreenWidth = size.x / 2;
        // Needs fileButton from onCreateView, since it hides or shows the button.
        updateFileSendingState();
        baseIndex = getNetworkService().getTextLimit();
        String roomJid = getArguments().getString("roomJid");
        room = getSettingsService().getRoom(roomJid);
        // Members are loaded before initActionBar and showInvitees and before MentionAdapter is
        // built, because showInvitees iterates members and the adapter's constructor sizes its
        // candidate list from them.
        loadMembers2();
        initActionBar();
        showInvitees();
        currentUser = getMainActivity().getAppPreferences();
        emoticonPanelVisible = currentUser.isOpenStampTabFrag();
        // hasMore holds whether stamps are enabled; the stamp panel is built only then. Stamps are
        // loaded only when they are enabled and the network is up.
        hasMore = getNetworkService().isStampEnabled();
        if (isNetworkAvailable(getNetworkState()) && hasMore) {
            loadStamps();
        }
        // Passes the room JID to the sync service's updateTalk and rebuilds the menu when that
        // finishes.
        renameRoom(roomJid);

        // The suggestion list starts empty; MentionFilter fills it from filteredCandidates while
        // the user types.
        MentionAdapter mentionAdapter = new MentionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<UserItem>());
        messageInput.setAdapter(mentionAdapter);
        // Show suggestions from the first typed character.
        messageInput.setThreshold(1);
        // Both helpers persist per room under "muc#" followed by the room JID, so each room keeps
        // its own throttle state and saved cursor.
        String keyPrefix = "muc#" + roomJid;
        chatAdapter = new ThrottleGuard(getAppContainer(), keyPrefix);
        chatAdapter.setDuration("fetchLatestMessages", 60);
        mentionHelper = new ViewPreference(getAppContainer(), keyPrefix);
        // The adapter is attached before the first load so reloadMessages can fill it.
        messageList.setAdapter(messageAdapter);
        // Tracks whether the newest message is visible and starts paging when the top row comes
        // into view.
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (mLayoutManager == null) return;
                int visibleItemCount = recyclerView.getChildCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                // canScrollVertically(1) is false once nothing lies below, so the newest message
                // is on screen; the notice is hidden then and, if a notice had been raised, the
                // room is marked read.
                if (!recyclerView.canScrollVertically(1)) {
                    atBottom = true;
                    hideAnimatedPanel();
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
                // hiddenFlag blocks further page loads until loadNextPage's completion clears it,
                // since each scroll event at the top would otherwise start another request. Paging
                // also needs the initial load finished, older messages left and the first row
                // visible.
                hiddenFlag = true;
                moreLoadingView.setVisibility(View.VISIBLE);
                loadNextPage();
            }
        });
        // The reply icon is painted straight on the canvas at a computed spot instead of being
        // part of the row layout.
        final Drawable icon = ContextCompat.getDrawable(getContext(), com.pelsatix.messenger.R.drawable.ic_reply);
        // Messages can be swiped to the left; a reply icon is drawn while swiping.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, 4) {

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Get data from the position of the ViewHolder to be operated.
                Conversation conversation = messageAdapter.getItem2(viewHolder.getAdapterPosition());
                // System rows get no reply icon and no swipe drawing at all.
                if (conversation.isSystemMessage()) return;
                View itemView = viewHolder.itemView;
                // When the swipe has settled back to zero, the row is drawn by the default handler
                // as inactive and no icon is painted.
                if (dX == 0 && !isCurrentlyActive) {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, false);
                    return;
                }
                // Draw the reply icon while swiping.
                if (1 == actionState) {
                    // actionState 1 is ItemTouchHelper.ACTION_STATE_SWIPE. The icon's left edge
                    // depends on the sender: own messages use the right avatar's left edge, others
                    // sit one icon width past the image or the bubble.
                    int left;
                    if (getLoginId().equals(conversation.getSummary())) {
                        // Your message.
                        left = itemView.findViewById(R.id.avatarIconRight).getLeft();
                    } else {
                        // Other people's messages.
                        if (conversation.getReceiver() != null && imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(conversation.getColor())) {
                            left = itemView.findViewById(R.id.imageViewContent).getRight() + icon.getIntrinsicWidth();
                        } else {
                            left = itemView.findViewById(R.id.messageBody).getRight() + icon.getIntrinsicWidth();
                        }
                    }
                    int right = left + icon.getIntrinsicWidth();
                    // Centres the icon vertically on the row. Example: row top 100, height 200 and
                    // an icon 48 high give top 176 and bottom 224.
                    int top = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                    int bottom = top + icon.getIntrinsicHeight();
                    icon.setBounds(left, top, right, bottom);
                    icon.draw(c);
                    // The row moves only a sixth of the finger's travel, e.g. 50 px for a 300 px
                    // swipe, so it stays mostly in place while the icon shows beside it.
                    super.onChildDraw(c, recyclerView, viewHolder, dX / 6, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A completed swipe does not remove the row: notifyItemChanged rebinds it into
                // place, and bindMessage turns the message into the reply reference.
                Conversation conversation = messageAdapter.getItem2(viewHolder.getAdapterPosition());
                messageAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                bindMessage(conversation);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Rows past the first are checked with isForwardable, so unsent, interactive,
                // stamp and deleted messages report no swipe directions; the first row keeps the
                // default directions.
                int position = viewHolder.getAdapterPosition();
                if (0 < position) {
                    Conversation chat = messageAdapter.getItem2(position);
                    if (!isForwardable(chat)) return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Dragging is off: the callback was built with no drag directions and refuses
                // every move.
                return false;
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(messageList);
        // Scrolls to the newest message once layout has run; scrollToLatest posts itself to the
        // list.
        scrollToLatest();
        // bannerHelper formats each row's timestamp through format2.
        bannerHelper = new TalkDateFormatter(getActivity());
        bannerHelper.updateBoundaries();
        allowFileShare = getNetworkService().isStampEnabled();
        // Translation buttons in MessageAdapter need both isMentionSupported (translation enabled
        // in the settings) and translationUsable (the network service's isTypingEnabled).
        isMentionSupported = getSettingService().isTranslationEnabled();
        translationUsable = getNetworkService().isTypingEnabled();
    }

    final void showTranslateError(String message) {
        // The message holds the error code and, optionally, the API status code.
        String[] responseList = message.split("[,}]");

        // Example: a message "{a:400,b:503}" splits on commas and closing braces into "{a:400" and
        // "b:503"; the value after the first colon gives error code 400 and status 503. A one-part
        // message leaves status at 0.
        int errorCode = Integer.valueOf(responseList[0].split(":")[1]);

        int temp = 0;
        int status = 0;
        if (responseList.length == 2) {
            temp = Integer.valueOf(responseList[1].split(":")[1]);
            status = temp;
        }

        // Codes 1 and 2 show the two character-limit messages; 400, 401 and 500 put the status
        // into their text; any other code shows the unknown-error message.
        switch (errorCode) {
            case 1:
                ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_env);
                break;
            case 2:
                ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_user);
                break;
            case 400:
                String str400 = getString(R.string.toast_error_message_translate_api_failed, status);
                ToastUtils.show(getContext(), str400);
                break;
            case 401:
                String str401 = getString(R.string.toast_error_message_translate_api_invalid_env_setting, status);
                ToastUtils.show(getContext(), str401);
                break;
            case 500:
                String str500 = getString(R.string.toast_error_message_translate_api_unavailable,status);
                ToastUtils.show(getContext(), str500);
                break;
            default:
                ToastUtils.showError(getContext(), R.string.toast_error_message_translate_failed_unknown_error);
                break;
        }
    }

    /**
     * Asks before leaving; only the positive button runs withdrawMuc, which withdraws and returns
     * to the talk list.
     */
    private void showLeaveConfirmDialog() {
        progressView = new ConfirmDialog(this, R.string.dialog_message_confirm_muc_leave);
        ((ConfirmDialog) progressView).setPositiveListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog dialog) {
                progressView.dismiss2();
                withdrawMuc();
                return null;
            }
        });
        ((ConfirmDialog) progressView).show2();
    }

    /**
     * Removes the room through the settings service off the UI thread and reloads members and
     * messages on success. Its error mapping matches withdrawMuc's, except that UNAUTHORIZED also
     * navigates back to the talk list.
     */
    private void leaveMuc(final String roomJid) {
        this.getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSettingsService().deleteRoom(roomJid);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                loadMembers2();
                loadMembers();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                // BAD_REQUEST and NOT_FOUND clear the room's local state through clearAllRoomState
                // before showing the message and navigating; other statuses go to
                // FragmentErrorHandler's default handling.
                if (e instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();
                    switch (httpStatus) {
                        case BAD_REQUEST:
                            getSettingsService().clearAllRoomState(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_already_left);
                            break;
                        case UNAUTHORIZED:
                            showErrorAndNavigate(R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getSettingsService().clearAllRoomState(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_removed);
                            break;
                        default:
                            super.handleError(e);
                            break;
                    }
                    return;
                }
                if (e instanceof NotFoundRestException) {
                    getSettingsService().clearAllRoomState(room.getJid());
                    showErrorAndNavigate(R.string.toast_error_muc_removed);
                    return;
                }
                super.handleError(e);
            }
        });
    }

    /**
     * Opens the emoticon pager area, clears emoticonPanelVisible and switches the button icon to
     * the keyboard. The scroll is delayed 300 ms so it runs after the panel's layout, and happens
     * only if the list was at the bottom when the input was last used.
     */
    private void showStickerPanel() {
        emoticonPanelVisible = false;
        contentContainer.setVisibility(View.VISIBLE);
        emoticonPager.setVisibility(View.VISIBLE);
        emoticonTab.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (keyboardShown) {
                    scrollToLatest();
                }
            }
        }, 300);
    }

    /**
     * Validates the text, trims memberSet to the mentions still in it, and sends on an I/O thread
     * together with the reply reference. The input is cleared first; each rejection puts the
     * trimmed, emoticon-formatted text back.
     */
    final void sendMessage(final String text) {
        // A room reported as full by checkMemberLimit returns before the input is touched, so the
        // typed text stays.
        if (!checkMemberLimit(getRoom().getId().longValue())) {
            return;
        }

        messageInput.setText(null);
        final String u = StringUtils.trim(text);
        final Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), u, "small");
        // Text that trims to nothing is refused and put back, with the empty-message error.
        if (StringUtils.isBlank(spannable)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_empty);
            messageInput.setText(spannable);
            return;
        }

        try {
            // validateMessage throws one of three exceptions, each mapped to its own message; the
            // max-length message is formatted with the limit carried by the exception, e.g. 5000.
            getDeviceService().validateMessage(u);
        } catch (MessageMaxLengthException ex) {
            String str = getString(R.string.toast_error_message_max_length, ex.getMaxLength());
            ToastUtils.show(getActivity(), str);
            messageInput.setText(spannable);
            return;
        } catch (MessageForbiddenWordException ex) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_forbidden_word);
            messageInput.setText(spannable);
            return;
        } catch (EmoticonNotEnabledException ex) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_emoticon_not_enabled);
            messageInput.setText(spannable);
            return;
        }

        // Drop mentioned users whose names no longer appear in the text
        if (!CollectionUtils.isEmpty(memberSet)) {
            // MENTION_PATTERN first probes for any mention; if none is found, memberSet is
            // emptied, since no selected member is referenced any more.
            Matcher matcher1 = StringUtils.MENTION_PATTERN.matcher(u);
            if (matcher1.find()) {
                Matcher matcher2 = StringUtils.MENTION_TAIL_PATTERN.matcher(u);
                // reset rewinds the probe so the loop below sees the first mention again.
                matcher1.reset();

                List<UserItem> convertedList = new ArrayList<>(memberSet.size());
                List<UserItem> deleteList = new ArrayList<>(memberSet.size());

                while (matcher1.find()) {
                    // MENTION_TAIL_PATTERN is searched from the last character of each mention
                    // match, and the name is read from the tail match minus its first character. A
                    // member is kept when that name starts with the member's name.
                    if (matcher2.find(matcher1.end() - 1)) {
                        String userName = spannable.subSequence(matcher2.start() + 1, matcher2.end()).toString();
                        for (UserItem item : memberSet) {
                            if (userName.startsWith(item.getName())) {
                                convertedList.add(item);
                            }
                        }
                    }
                }

                // Members never matched are dropped. Example: memberSet {Alice, Bob} and text
                // "@Alice hi" keep Alice and drop Bob, so only Alice is sent as mentioned.
                if (convertedList.size() < memberSet.size()) {
                    for (UserItem item : memberSet) {
                        if (!convertedList.contains(item)) {
                            deleteList.add(item);
                        }
                    }
                }

                if (!CollectionUtils.isEmpty(deleteList)) {
                    for (UserItem item : deleteList) {
                        memberSet.remove(item);
                    }
                }

            } else {
                memberSet.clear();
            }
        }
        // The Completable runs on the I/O thread and reads memberSet and replyTarget when it runs;
        // the observer resets both on the main thread after a successful send.
        DisposableManager.add(Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        getSettingsService().sendMessageWithMentions(room.getJid(), u, memberSet, replyTarget, null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        if (!CollectionUtils.isEmpty(memberSet)) {
                            memberSet.clear();
                        }
                        if (replyTarget != null) {
                            replyTarget = null;
                            replyPanel.setVisibility(View.GONE);
                            replyMessageText.setText("");
                            replyNameText.setText("");
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        // XMPPNotAuthorizedException gets the resend message; other errors go to
                        // ErrorHandlingObserver's default handling.
                        if (ex instanceof XMPPNotAuthorizedException) {
                            ToastUtils.showError(MucFragment.this.getActivity(), R.string.toast_error_resend);
                        } else {
                            super.onError(ex);
                        }
                    }
                }.setFragmentContext(this, getAppContainer()))
        );
    }

    /**
     * Fades in the new-message notice area when it is hidden; the check keeps the animation from
     * restarting on a visible panel. The emoticon buttons call it as well.
     */
    private void showInputPanel() {
        if (!isAnimatedPanelShown()) {
            animatedPanel.startAnimation(fadeAnimation);
            animatedPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables sending only for text that is non-blank after trimming; e.g. "  " disables the
     * button and " hi " enables it.
     */
    private void updateSendButton(String text) {
        if (StringUtils.trim(text).length() != 0) {
            Drawable background = getContext().getDrawable(R.drawable.ic_send_available);
            sendButton.setBackground(background);
            sendButton.setEnabled(true);
        } else {
            Drawable background = getContext().getDrawable(R.drawable.ic_send_unavailable);
            sendButton.setBackground(background);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Opens the map on the coordinates stored by the location callback in requestLocation.
     */
    private void showLocation() {
        MapFragment mapFragment = MapFragment.newInstance(this , latitude, longitude);
        ((MainActivity)getActivity()).showFragment(mapFragment, 1);
    }


    /**
     * Opens the member editor in INVITE mode with an empty pre-selection.
     */
    private void openInviteMembers(String type) {
        MucMemberEditFragment fragment = MucMemberEditFragment.newInstance(type, Operation.INVITE, new ArrayList());
        ((MainActivity)getActivity()).showFragment(fragment, 1);
    }

    /**
     * When Android says a rationale should be shown, the flag is kept and a dialog explains first,
     * whose OK button requests the permission. Otherwise the request goes out at once with code 1.
     */
    private void requestLocationPermission() {
        locationDialogShown = shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationDialogShown) {
            showLocationPermissionDialog(false);
            return;
        }
        requestPermission(1);
    }

    /**
     * Sends the push setting, the string "true" or "false", for this room off the UI thread. The
     * loading dialog is hidden after success and again on completion, and the menu is rebuilt
     * after success so the push pair flips.
     */
    private void updateRoomName(final String roomName) {
        showLoadingDialog();
        getAsyncQueue().submit(new Callable<BooleanHolder>() {
            @Override
            public BooleanHolder call() throws Exception {
                return getSyncService().setTalkSetting(room.getJid(), roomName);
            }
        }).addResultListener(new ResultListener<BooleanHolder>() {
            @Override
            public void onResult(BooleanHolder result) {
                hideMainMenu();
                getActivity().invalidateOptionsMenu();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                hideMainMenu();
            }
        });
    }

    /**
     * Opens the member list of the room by its numeric id.
     */
    private void openMucDetailMenu() {
        MucMemberFragment fragment = MucMemberFragment.newInstance(room.getId().longValue());
        ((MainActivity)getActivity()).showFragment(fragment, 1);
    }

    /**
     * Shows the stamp picker built by setupStampPanel; until that has run, stampLayout is null and
     * nothing happens. The delayed scroll follows the same rule as in showStickerPanel.
     */
    private void showEmoticonPanel() {
        ViewGroup group = stampLayout;
        if (group == null) {
            return;
        }
        emoticonPanelVisible = true;
        group.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        stampTabs.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (keyboardShown) {
                    scrollToLatest();
                }
            }
        }, 300);
    }

    /**
     * Runs the sync service's leaveTalk for this room off the UI thread. On success the menu is
     * rebuilt so the show/hide pair follows the new state; a missing room and a lost network get
     * their own messages.
     */
    private void rejoinMuc() {
        showLoadingDialog();
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() {
                getSyncService().leaveTalk(room.getJid());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                        MucFragment.this.getActivity().invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(Throwable ex) {
                        hideMainMenu();
                        if (ex instanceof NotFoundRestException) {
                            // The specified MUC is unavailable.
                            ToastUtils.showError(MucFragment.this.getContext(), R.string.toast_error_muc_unavailable);
                            return;
                        }
                        if (ex instanceof NetworkDisconnectedException) {
                            ToastUtils.showError(MucFragment.this.getActivity(), R.string.toast_error_network_disconnected);
                            return;
                        }
                        super.onError(ex);
                    }
                }));
    }

    /**
     * Withdraws from the room off the UI thread; on success the user returns to the talk list with
     * the withdrawn notice.
     */
    private void withdrawMuc() {
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSettingsService().deleteRoom(room.getJid());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                showErrorAndNavigate(R.string.toast_info_muc_withdrawn);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                if (e instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();
                    switch (httpStatus) {
                        case BAD_REQUEST:
                            getSettingsService().clearAllRoomState(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_already_left);
                            break;
                        case UNAUTHORIZED:
                            ToastUtils.showError(MucFragment.this.getContext(), R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getSettingsService().clearAllRoomState(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_removed);
                            break;
                        default:
                            super.handleError(e);
                            break;
                    }
                    return;
                }
                if (e instanceof NotFoundRestException) {
                    getSettingsService().clearAllRoomState(room.getJid());
                    showErrorAndNavigate(R.string.toast_error_muc_removed);
                    return;
                }
                super.handleError(e);
            }
        });
    }

    /**
     * Combines two policies: the device check alone hides the button at once, and the button is
     * visible only when both checks pass. fileSendingEnabled keeps only the network result, which
     * rows and the reference dialog read before rendering attachments.
     */
    private void updateFileSendingState() {
        boolean deviceServiceEnabled = true;
        boolean networkServiceEnabled = true;

        // Determine whether file sending is available
        try {
            getDeviceService().requireFileSendingEnabled();
        } catch (FileSendingNotAvailableException ex) {
            deviceServiceEnabled = false;
            fileButton.setVisibility(View.GONE);
        }

        // Determine whether files are enabled
        try {
            getNetworkService().checkFileEnabled();
        } catch (FileDisabledException ex) {
            networkServiceEnabled = false;
        }

        if (deviceServiceEnabled && networkServiceEnabled) {
            fileButton.setVisibility(View.VISIBLE);
        } else {
            fileButton.setVisibility(View.GONE);
        }
        // Thumbnails need isPushEnabled from the network service and a MIME type in
        // allowedFileTypes, which is fetched here only when thumbnails are on; rows fetch it later
        // if it is still empty.
        imageLoadEnabled = getNetworkService().isPushEnabled();

        if (imageLoadEnabled) {
            allowedFileTypes = getNetworkService().getAllowedDomains();
        }
        this.fileSendingEnabled = networkServiceEnabled;
    }

    /**
     * Asks for the permission if needed; otherwise checks the location settings with a
     * high-accuracy request. Success or an unresolvable failure goes to requestLocation, and a
     * resolvable failure launches the system dialog, whose result arrives at intentSenderLauncher.
     */
    final void requestCurrentLocation() {
        if (locationClient == null) {
            return;
        }
        if (!hasLocationPermission()) {
            requestLocationPermission();
        } else {
            locationRequest = LocationRequest.create();
            // Set the service to the highest accuracy
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest
                    .Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true)
                    .build();
            SettingsClient client = LocationServices.getSettingsClient(getContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsRequest);
            // Once the location settings check succeeds, or fails with nothing to resolve, request
            // the location
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    // On an unresolvable failure both listeners run: this one still requests the
                    // location and the failure listener logs the error.
                    if (task.isSuccessful() || !(task.getException() instanceof ResolvableApiException)) {
                        requestLocation();
                    }
                }
            });
            // When the location settings are not satisfied, ask the user to resolve them
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (!(e instanceof ResolvableApiException)) {
                        LOG3.error("Location settings check failed.", e);
                        return;
                    }
                    ResolvableApiException resolvableApiException = (ResolvableApiException)e;
                    IntentSender intentSender = resolvableApiException.getResolution().getIntentSender();
                    IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(intentSender).build();
                    intentSenderLauncher.launch(senderRequest);
                }
            });
        }
    }


    private boolean hasLocationPermission() {
        boolean hasPermission = true;
        if (!PermissionUtil.hasPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * The action bar shows a custom view holding the room name, the room avatar that
     * loadRoomProfile loads, and a tap area whose click listener loadRoomProfile installs.
     */
    private void initActionBar() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customView = inflater.inflate(R.layout.custom_action_bar_muc, null);
        getActionBar().setCustomView(customView);
        actionBarTitle = customView.findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(room.getName());
        mentionIcon = customView.findViewById(R.id.talkIcon);
        customActionBarArea = customView.findViewById(R.id.customActionBarArea);
    }

    /**
     * A second logger for the same class; loadStamps and sendLocationPostback write to it, the
     * rest of the class to LOG3.
     */
    static final TaggedLogger LOG = TaggedLogger.forClass(MucFragment.class);

    /**
     * Column count of the invitation grid, computed in showInvitees.
     */
    private int spanCount;
    private boolean unreadPending = false;
    private boolean spanEnabled = false;
    /**
     * Id of the stamp in the preview bar; a tap on the stamp whose id equals it sends instead of
     * previewing. clearImagePreview and sendStamp reset it.
     */
    private String imageUrl;


    /**
     * Shows the invitation panel only for an invited user and hides it otherwise. The grid lists
     * the room, the owner section, the participants and then the invitees, with divider and
     * description rows in between.
     */
    private void showInvitees() {
        MucStatus myStatus = MucStatus.toMucStatus(getArguments().getInt("status"));

        if (MucStatus.INVITED != myStatus) {
            footerView.setVisibility(View.GONE);
            return;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Columns of 64 dp after 32 dp of margin; if dpToPx gives 96 and 192 px on a
        // 1080-pixel-wide screen, spanCount is (1080 - 96) / 192 = 5.
        spanCount = (size.x - ScreenUtils.dpToPx(32)) / ScreenUtils.dpToPx(64);

        footerView.setVisibility(View.VISIBLE);

        Pair<RecyclerViewItem.Type, Object> owner = null;
        List<Pair<RecyclerViewItem.Type, Object>> participants = new ArrayList<>();
        List<Pair<RecyclerViewItem.Type, Object>> invitees = new ArrayList<>();

        // Only JOINED and INVITED members are listed. An OWNER-level member of either status
        // becomes the owner entry; if several exist, the last one wins.
        for (RoomUser member : members) {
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

        List<Pair<RecyclerViewItem.Type, Object>> items = new ArrayList<>();

        items.add(new Pair<>(RecyclerViewItem.Type.ROOM, getRoom()));

        if (owner != null) {
            // The owner's divider text differs when the owner's own status is still INVITED.
            if (((RoomUser) owner.second).getScore() == MucStatus.INVITED.getValue()) {
                items.add(new Pair<>(RecyclerViewItem.Type.DIVIDER, getString(R.string.muc_divider_owner_invitee)));
            } else {
                items.add(new Pair<>(RecyclerViewItem.Type.DIVIDER, getString(R.string.muc_divider_owner)));
            }

            items.add(owner);
        } else {
            // Without an owner the section still appears, with a description row in place of the
            // user.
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

        // Spans per row are decided by RecyclerViewItem.ItemSpanSizeLookup from the adapter's
        // entries and the column count.
        layout.setSpanSizeLookup(new RecyclerViewItem.ItemSpanSizeLookup(adapter, spanCount));

        list.setAdapter(adapter);
        // Accept calls joinRoom with the panel, which is hidden after a successful join; decline
        // calls declineInvitation.
        footerView.findViewById(R.id.yes).setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View view) {
                joinRoom(getRoom().getPath(), footerView);
            }
        });

        footerView.findViewById(R.id.no).setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View view) {
                declineInvitation(getRoom().getPath());
            }
        });
    }

    /**
     * Started from the delete confirmation. The settings service's joinRoom runs with the room
     * path on the async queue, and success leaves the screen with the deleted notice. Failures are
     * split first by exception type and then, for RestErrorException, by HTTP status.
     */
    private void deleteRoom() {
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSettingsService().joinRoom(room.getPath());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void consequence) {
                showErrorAndNavigate(R.string.toast_info_muc_deleted);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                HttpStatus httpStatus;

                if (throwable instanceof RestErrorException) {
                    httpStatus = ((RestErrorException) throwable).getHttpStatus();
                } else if (throwable instanceof NotFoundRestException) {
                    // NOT_FOUND and BAD_REQUEST clear the room's unread state through
                    // clearRoomUnread before navigating; FORBIDDEN and UNAUTHORIZED only show a
                    // message and keep the screen.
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

    /**
     * Loads the newest page from the server. On the first call it first restores the saved cursor
     * and shows the stored messages, so the list is filled while the request runs.
     */
    private void loadMembers() {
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
        }).addResultListener(new ResultListener<RoomMessagePage>() {
            @Override
            public void onResult(RoomMessagePage roomMessagePage) {
                // autoScroll means older messages remain: e.g. 50 loaded of 120 total gives true,
                // which lets the scroll listener fetch the next page at the top.
                autoScroll = (roomMessagePage.getLoadedCount() < roomMessagePage.getTotalCount());
                // onBindViewHolder draws the new-messages borderline above the message whose id
                // matches this value.
                highlightedMessageId = roomMessagePage.getHighlightedMessageId();
                // Only the first page's cursor is kept and saved, so the next visit can restore it
                // through refreshCursor.
                if (initialLoad) {
                    currentJid = roomMessagePage.getCursor();
                    mentionHelper.setString(currentJid);
                }

                List<Conversation> conversationList = reloadMessages();
                // A message that arrives while the user reads older history becomes a notice
                // instead of moving the list; this is skipped on the first load and when
                // keyboardShown says the list was at the bottom at the last input.
                if (conversationList.size() > 0 && !initialLoad && !keyboardShown) {
                    showNewMessagePreview(conversationList.get(conversationList.size() - 1));
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                // On failure paging stays possible only if a cursor already exists; BAD_REQUEST
                // leaves the screen with the removed message, and NotFoundRestException is
                // ignored.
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
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // The completion hides the loading area and ends the initial-load phase, after
                // which the scroll listener may page and new messages may raise the notice.
                contentView.setVisibility(View.GONE);
                initialLoad = false;
            }
        });
    }

    /**
     * Fetches the page before currentJid and keeps the reading position: scrollToPosition adds the
     * fetched count to the first visible row. Example: 20 fetched while row 0 is at the top
     * scrolls to row 20, the same message as before.
     */
    private void loadNextPage() {
        getAsyncQueue().submit(new Callable<RoomMessagePage>() {
            @Override
            public RoomMessagePage call() throws Exception {
                return getSettingsService().loadMessageHistory(room.getPath(), currentJid);
            }
        }).addResultListener(new ResultListener<RoomMessagePage>() {
            @Override
            public void onResult(RoomMessagePage messagePage) {
                autoScroll = (messagePage.getLoadedCount() < messagePage.getTotalCount());
                currentJid = messagePage.getCursor();

                reloadMessages();
                scrollToPosition(messagePage.getFetchedCount());
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                // On failure the stored messages are read instead with findRecentMessages, passing
                // baseIndex plus the current row count. Paging stays on only when this added rows
                // and the error is not NotFoundRestException; e.g. 40 rows growing to 60 scrolls
                // by 20.
                int previousCount = messageAdapter.getItemCount();
                loadMessages(baseIndex + previousCount);
                int newCount = messageAdapter.getItemCount();

                if (throwable instanceof RestErrorException &&
                        ((RestErrorException) throwable).getHttpStatus() == HttpStatus.BAD_REQUEST) {
                    getSettingsService().clearRoomUnread(room.getPath());
                    showErrorAndNavigate(R.string.toast_error_muc_removed);
                }
                autoScroll = !(throwable instanceof NotFoundRestException) && previousCount != newCount;

                scrollToPosition(newCount - previousCount);
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Clears both guards so the next scroll to the top may start another page.
                moreLoadingView.setVisibility(View.GONE);
                loadingFlag = false;
                hiddenFlag = false;
            }
        });
    }

    /**
     * Syncs the stamp sets on an I/O thread and builds the stamp panel afterwards; a missing stamp
     * set turns emoticonPanelVisible off, while other errors still build the panel from what is
     * stored.
     */
    private void loadStamps() {
        DisposableManager.add(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        getNotificationService().syncStampSets();
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ErrorHandlingObserver() {
                            @Override
                            public void onComplete() {
                                setupStampPanel(getView(), 0);
                            }

                            @Override
                            public void onError(Throwable throwable) {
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

    /**
     * Requests updates every 500 ms at priority 100, PRIORITY_HIGH_ACCURACY, and uses the first
     * fix: the callback stores it, cancels the timer, stops updates and opens the map. The timer
     * gives up after 8 seconds.
     */
    private void requestLocation() {
        showLoadingDialog();
        resumed = false;
        locationTimer = new Timer();
        locationRequest = LocationRequest.create()
                .setPriority(100)
                .setInterval(500L)
                .setFastestInterval(500L);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                setLocation(lastLocation);
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                // resumed tells the timeout task that a fix arrived; the task then only resets it
                // instead of showing the error.
                resumed = true;
                locationTimer.cancel();
                hideMainMenu();
                locationClient.removeLocationUpdates(locationCallback);
                showLocation();
            }
        };
        if (!hasLocationPermission()) {
            requestLocationPermission();
        }
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // Give up when no location arrives in time.
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the check is posted to the UI
                // handler before it touches views or shows a message.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!resumed) {
                            locationTimer.cancel();
                            hideMainMenu();
                            ToastUtils.showError(getContext(), R.string.toast_error_get_location);
                            locationClient.removeLocationUpdates(locationCallback);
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

    /**
     * Hides the emoticon area with its pager and tabs; contentContainer is null until bindViews
     * has run.
     */
    private void hideMentionPanel() {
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

    /**
     * Same reset as the reply cancel button, used when a stamp preview or a stamp send replaces
     * the reply.
     */
    private void clearReply() {
        replyTarget = null;
        replyPanel.setVisibility(View.GONE);
        replyMessageText.setText("");
        replyNameText.setText("");
    }

    /**
     * Closes the keyboard and both pickers and resets the toggle icon; used by back presses, menu
     * actions and row taps.
     */
    private void closeEmoticonPanel() {
        KeyboardUtils.hideKeyboard(getActivity());
        emoticonButton.setImageResource(R.drawable.ic_emoticon);
        hideMentionPanel();
        hideStampPicker();
    }

    private void hideStampPicker() {
        if (stampLayout != null) {
            stampLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            stampTabs.setVisibility(View.GONE);
        }
    }

    /**
     * Also clears imageUrl, the previewed stamp's id, so the next stamp tap previews instead of
     * sending.
     */
    private void clearImagePreview() {
        bottomContainer.setVisibility(View.GONE);
        emojiIcon.setImageBitmap(null);
        emojiIcon.setOnClickListener(null);
        imageUrl = null;
    }

    /**
     * Confirms hiding the talk. The action is attached with setNegativeListener under the
     * menu_hide label; deleteTalk runs on the I/O thread and the menu is rebuilt after success.
     */
    private void showHideDialog() {
        progressView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_talk_invisible);
        ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                progressView.dismiss2();
                showLoadingDialog();

                DisposableManager.add(
                        Completable.fromAction(new Action() {
                            @Override
                            public void run() {
                                getSyncService().deleteTalk(room.getPath());
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new ErrorHandlingObserver() {
                                    @Override
                                    public void onComplete() {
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
        ((ConfirmDialog) progressView).show2();
    }

    private void invalidateMenu() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Visibility of the emoticon pager; false before bindViews has found it.
     */
    private boolean isMentionShown() {
        if (emoticonPager == null) {
            return false;
        } else {
            return emoticonPager.getVisibility() == View.VISIBLE;
        }
    }

    private boolean isAnimatedPanelShown() {
        return animatedPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Compares the login id with the freshly read room's getMimeType value; canInvite and
     * canEditRoom use it when the policy value is 2.
     */
    private boolean isRoomOwner() {
        Transfer room = getSettingsService().findRoomById(this.room.getOid());
        return getLoginId().equals(room.getMimeType());
    }

    private boolean canManage() {
        return getDeviceService().isMucAllowed();
    }

    private boolean isStampPickerShown() {
        if (viewPager == null) {
            return false;
        } else {
            return viewPager.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Restores the cursor saved by loadMembers; with nothing saved, currentJid keeps its value.
     */
    private void refreshCursor() {
        Metric setting = mentionHelper.getSetting();
        if (setting != null) {
            currentJid = setting.getCode();
        }
    }

    /**
     * Example: "a/b/c" gives "c", and a string without "/" comes back whole; the -1 limit keeps
     * trailing empty parts, so "a/b/" gives an empty string.
     */
    final String lastPathSegment(String targetJid) {
        String[] parts = targetJid.split("/", -1);
        return parts[parts.length - 1];
    }

    /**
     * Runs on the async queue, so the blocking Geocoder lookup stays off the UI thread. The
     * location comes from lastLocation2; an IOException from the geocoder leaves the address list
     * empty, and the postback then carries coordinates with an empty address object.
     */
    private void sendLocationPostback() {
        Postback postback = new Postback();
        Location location = getCurrentLocation();
        Geocoder geocoder = new Geocoder(getContext());
        List<Address> addresses = new ArrayList<Address>();

        try {
            // At most one address is requested; fillAddress splits it into its parts.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            LOG.error("Failed get addresses", e);
        }

        // The pending fields and roomId fill the postback's url, token, data and message id; the
        // reply goes to the user's own JID.
        postback.setUrl(pendingFileName);
        postback.setToken(pendingMimeType);
        postback.setData(pendingUrl);

        postback.setMessageId(roomId);
        postback.setUserJid(getLoginId());
        // findLocalUser must return the user, since its subject and preview fill the name fields.
        Message2 contactList = getSessionManager().findLocalUser(getLoginId());
        postback.setUserName(contactList.getSubject());
        postback.setUserKana(contactList.getPreview());
        postback.setReplyToJid(getLoginId());
        com.pelsatix.messenger.rest.json.Request.Location locationObj =
                new com.pelsatix.messenger.rest.json.Request.Location();
        com.pelsatix.messenger.rest.json.Request.Address addressObj =
                new com.pelsatix.messenger.rest.json.Request.Address();

        locationObj.setLatitude(location.getLatitude());
        locationObj.setLongitude(location.getLongitude());
        if (!CollectionUtils.isEmpty(addresses)) {
            addressObj = fillAddress(addresses.get(0), addressObj);
            addressObj.setCountryCode(addresses.get(0).getCountryCode());
        }
        locationObj.setAddress(addressObj);

        postback.setLocation(locationObj);
        getMessageService().sendPostback(postback);
    }

    /**
     * Replaces the selection with the emoticon tag and covers the tag with a centred image span.
     * Example: caret at 3 and a 4-character tag give a span over 3..7 and a caret at 7.
     */
    private void insertEmoticon(String tag) {
        spanEnabled = true;
        int start = messageInput.getSelectionStart();
        int end = messageInput.getSelectionEnd();
        // Both the image span and the caret end right after the inserted tag.
        int cursorPosition = start + tag.length();
        Editable text = messageInput.getText();
        text.replace(start, end, tag);

        int imageId = Emoticons.getResourceId(tag);
        int imageSize = (int) getContext().getResources().getDimension(R.dimen.emoticon_size_small);
        Drawable drawable = getContext().getDrawable(imageId);
        drawable.setBounds(0, 0, imageSize, imageSize);

        text.setSpan(new CenteredImageSpan(drawable), start, cursorPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // setText with the changed Editable makes the field draw the new span; the caret is set
        // afterwards because setText moves it.
        messageInput.setText(text);
        messageInput.setSelection(cursorPosition);
        messageInput.requestFocus();
        spanEnabled = false;
    }

    /**
     * enabledFlag lets one mark-as-read run at a time; calls while one runs return at once.
     */
    private void markAsRead() {
        if (!enabledFlag) {
            return;
        }

        enabledFlag = false;

        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                Conversation conversation = getSettingsService().getLastMessage(room.getPath());
                if (conversation == null) {
                    return;
                }

                String timestamp = conversation.getTitle();
                // The last stored message's getTitle value is sent as the read position; with no
                // stored message nothing is sent.
                getSettingsService().markAsRead(room.getPath(), timestamp);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void o) {
                // unreadPending is cleared only after success; the completion releases the guard
                // after a failure too.
                unreadPending = false;
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                enabledFlag = true;
            }
        });
    }

    /**
     * Hands the JID to the sync service's updateTalk and rebuilds the menu after it finishes;
     * failures are not handled here.
     */
    private void renameRoom(String newSubject) {
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSyncService().updateTalk(newSubject);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void consequence) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * Posted to the list so it runs after pending adapter changes are laid out; it does nothing
     * once the fragment is no longer resumed or the list is hidden, and hides the notice when it
     * scrolls.
     */
    private void scrollToLatest() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()) {
                    return;
                }

                if (messageList.isShown()) {
                    messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                    hideAnimatedPanel();
                }
            }
        });
    }



    private View extraView;

    /**
     * Reads the messages from the cursor onward and hands them to the adapter, which redraws every
     * row; loadMembers uses the returned list to pick its last message for the notice.
     */
    private List<Conversation> reloadMessages() {
        List<Conversation> messages = getSettingsService().findMessagesFrom(room.getPath(), currentJid);
        messageAdapter.setMessages(messages);
        return messages;
    }

    /**
     * A missing talk setting counts as push enabled; only PushDisabledException turns the result
     * false.
     */
    private boolean isPushEnabled(String jid) {
        boolean notifyEnabled = true;
        try {
            getSyncService().checkPushEnabled(jid);
        } catch (TalkSettingsNotExistException e) {
            // no problem
        } catch (PushDisabledException e) {
            // push disabled
            notifyEnabled = false;
        }

        return notifyEnabled;
    }

    /**
     * Rebuilds memberMap and candidatesById from the stored members; the room itself is added
     * under its path so the whole room can be mentioned. dirtyFlag makes MentionFilter rebuild its
     * candidates on its next run.
     */
    private void loadMembers2() {
        if (memberMap != null) {
            // make sure all references are released.
            memberMap.clear();
            candidatesById.clear();
        }
        members = getSettingsService().findMessagesByRoomId(room.getOid().longValue());
        memberMap = new HashMap<>(members.size());
        candidatesById = new HashMap<>(members.size());
        // include the room itself
        candidatesById.put(room.getPath(), new UserItem(room));
        dirtyFlag = true;
        for (RoomUser m : members) {
            memberMap.put(m.getName(), m);
            UserItem ui = new UserItem(m);
            candidatesById.put(m.getName(), ui);
        }
    }

    private boolean isMuted(String jid) {
        return getSyncService().isTalkPinned(jid);
    }

    /**
     * The local user is looked up on the calling thread; the system message carries the fixed
     * "/system SYSMSG_SHAKE_SEND " text and the user's subject.
     */
    private void sendShake() {
        Message2 message = getSessionManager().findLocalUser(getLoginId());
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getSettingsService().sendSystemMessage(room.getPath(), "/system SYSMSG_SHAKE_SEND ", message.getSubject());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof XMPPNotAuthorizedException) {
                    ToastUtils.show(getActivity(), R.string.toast_error_resend);
                } else {
                    super.onError(e);
                }
            }
        }.setFragmentContext(this, getAppContainer())));
    }

    /**
     * Declines on the I/O thread and leaves the screen on success. A plain
     * DisposableCompletableObserver is used, so each error is mapped here and the progress is
     * hidden at the end of every branch.
     */
    private void declineInvitation(String jid) {
        showLoadingDialog();

        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getSettingsService().declineRoom(jid);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
                getActivity().getSupportFragmentManager().popBackStack();
                getMainActivity().hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();
                    switch (httpStatus) {
                        case BAD_REQUEST:
                            getSettingsService().clearAllRoomState(jid);
                            ToastUtils.show(getActivity(), R.string.toast_error_muc_already_left);
                            getActivity().getSupportFragmentManager().popBackStack();
                            break;
                        case UNAUTHORIZED:
                            ToastUtils.show(getContext(), R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getSettingsService().clearAllRoomState(jid);
                            ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                            getActivity().getSupportFragmentManager().popBackStack();
                            break;
                        default:
                            LOG3.error("mucDecline", e);
                            ToastUtils.showLong(getContext(), R.string.unknown);
                            break;
                    }
                } else if (e instanceof NotFoundRestException) {
                    getSettingsService().clearAllRoomState(jid);
                    ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ToastUtils.showError(getContext());
                }
                getMainActivity().hideProgress();
            }
        }));
    }

    /**
     * The title is coloured red over its full length; the delete runs from the listener given to
     * setNegativeListener.
     */
    private void showDeleteConfirmDialog() {
        Spannable spannable = new SpannableString(getString(R.string.dialog_title_warn));
        spannable.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.red_500)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((ConfirmDialog) (this.progressView = new ConfirmDialog(getActivity(),
                spannable,
                R.string.dialog_message_confirm_muc_delete, true))).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog proxy) {
                progressView.dismiss2();
                deleteRoom();
                return null;
            }
        });
        ((ConfirmDialog) this.progressView).show2();
    }

    /**
     * Called after authentication was retried: the menu is refreshed and, if rooms are still
     * enabled on both sides, the panels, file state, profiles and messages are rebuilt for the
     * same room.
     */
    @Override
    protected void afterAuthRetry() {
        invalidateMenu();
        try {
            getNetworkService().checkMucEnabled();
            getDeviceService().requireMucEnabled();
        } catch (MucNotEnabledException | MucDisabledException e) {
            showErrorAndNavigate(R.string.message_room_not_enable);
            return;
        }

        hideMentionPanel();

        hideMentionPanel();
        hideStampPicker();
        // Rebuilding the emoticon views and the stamp panel recreates both tab mediators.
        bindViews(getView());
        setupStampPanel(getView(), 0);
        updateFileSendingState();
        refreshProfiles();
        openRoom(room.getPath());
        checkMemberLimit(room.getOid().longValue());
    }

    public Transfer getRoom() {
        return room;
    }

    /**
     * Shows the room again: it becomes the active talk, is read anew for the title, and its latest
     * messages are loaded.
     */
    private void openRoom(String roomJid) {
        getAppContainer().setActiveTalk(roomJid);
        room = getSettingsService().getRoom(roomJid);
        actionBarTitle.setText(room.getName());
        loadMembers();
    }

    /**
     * After joining, the members and their profiles are read before the room is opened.
     */
    private void initRoom(String roomJid) {
        loadMembers2();
        refreshProfiles();
        openRoom(roomJid);
    }

    /**
     * Reads the room again so the title and the menu follow its current name and members.
     */
    private void refreshHeader() {
        room = getSettingsService().getRoom(room.getJid());
        actionBarTitle.setText(room.getName());
        invalidateMenu();
    }

    /**
     * Releases what this screen holds before it is left: location updates, an open dialog and the
     * loading indicator.
     */
    private void cleanUp() {
        stopLocationUpdates();
        dismissProgressView();
        getMainActivity().hideProgress();
    }

    /**
     * Collects the member JIDs plus the room path and syncs their profile versions; the room
     * profile is loaded on success and on any failure except cancellation. memberMap must already
     * exist, which loadMembers2 in onViewCreated ensures before onResume calls this.
     */
    void refreshProfiles() {
        List<String> jids = new ArrayList<>();
        for (RoomUser m : memberMap.values()) {
            jids.add(m.getName());
        }
        jids.add(room.getPath());
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getProfileService().syncProfileVersions(jids);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                loadRoomProfile();
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable e) {
                if (!(e instanceof CancellationException)) {
                    loadRoomProfile();
                }
            }
        });
    }

    /**
     * A synced room returns false. Otherwise getMucMaxRoomCount picks the rule: value 1 allows
     * everyone, value 2 only the owner, any other value no one.
     */
    public boolean canInvite() {
        if (getRoom().isSynced()) {
            return false;
        }

        switch (getDeviceService().getMucMaxRoomCount()) {
            case 1:
                return true;
            case 2:
                return isRoomOwner();
            default:
                return false;
        }
    }

    /**
     * Same rule and the same edit mode as canInvite: the room policy has no invite mode of its
     * own.
     */
    public boolean canEditRoom() {
        if (getRoom().isSynced()) {
            return false;
        }

        switch (getDeviceService().getMucMaxRoomCount()) {
            case 1:
                return true;
            case 2:
                return isRoomOwner();
            default:
                return false;
        }
    }

    /**
     * Loads the room avatar into the action bar and, once the profile arrives, makes the title
     * area open a profile dialog. A NullPointerException thrown while setting this up is logged at
     * info level and ignored.
     */
    void loadRoomProfile() {
        try {
            loadAvatar(getRoom().getPath(), mentionIcon, ProfileImage.Size.MEDIUM.getValue(), R.drawable.ic_room_white);

            // Show profile dialog when ActionBar clicked.
            getAsyncQueue().submit(new Callable<Profile>() {
                @Override
                public Profile call() throws Exception {
                    return getProfileService().getProfile(getRoom().getPath());
                }
            }).addResultListener(new ResultListener<Profile>() {
                @Override
                public void onResult(Profile result) {
                    customActionBarArea.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View view) {
                            // The dialog opens only while connected and when the status argument
                            // is JOINED; joinRoom updates that argument, so a room joined from the
                            // invitation panel passes.
                            if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                return;
                            }
                            if (getArguments().getInt("status") != MucStatus.JOINED.getValue()) {
                                return;
                            }

                            final View dialogView = createProfileView(getRoom().getPath(), getRoom().getName());
                            if (canEditRoom()) {
                                dialogView.findViewById(R.id.editArea).setVisibility(View.VISIBLE);
                                dialogView.findViewById(R.id.editArea).setOnClickListener(new ClickGuardAltListener() {
                                    @Override
                                    protected void onGuardedClick(View view) {
                                        // The edit screen opens 300 ms after the tap and re-checks
                                        // the connection at that moment before closing the dialog.
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                                    ToastUtils.show(getContext(), R.string.network_state_network_disconnected);
                                                    return;
                                                }
                                                openMucProfile(getRoom().getPath(), TalkType.MUC);
                                                dismissProgressDialog();
                                            }
                                        }, 300L);
                                    }
                                });
                            }
                            progressDialog = new AlertDialog.Builder(getActivity())
                                    .setView(dialogView).show();
                            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width and the
                            // height of the content.
                            progressDialog.getWindow().setLayout(-1, -2);
                        }
                    });
                }
            }).addFailureListener(new FailureListener() {
                @Override
                public void onFailure(Throwable e) {
                    LOG3.error("error", e);
                }
            });
        } catch (NullPointerException e) {
            LOG3.info("NullPointerException occurred in setRoomProfile() but there is no problem.", e);
        }
    }

    /**
     * Marks the coming picker as an external activity before launching. Without an active network
     * only a message is shown; with presence sync enabled the picker also accepts videos.
     */
    public void pickImage() {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        ConnectivityManager cm = SystemServices.getConnectivityManager(getActivity());
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            ToastUtils.show(getActivity(), R.string.toast_error_network_disconnected);
        } else if (getDeviceService().isPresenceSyncEnabled()) {
            fileChooserLauncher.launch(new String[]{"image/*", "video/*"});
        } else {
            fileChooserLauncher.launch(new String[]{"image/*"});
        }
    }

    /**
     * A rationale request or the stored flag leads to a confirmation dialog whose action clears
     * the flag and starts the request with code 10. Otherwise the unauthorized message is shown
     * and no request is made.
     */
    public void requestStoragePermission() {
        final boolean canWrite = currentUser.canReadExternalStorage();
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || canWrite) {
            this.progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_confirm);
            ((ConfirmDialog) this.progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog proxy) {
                    if (canWrite) {
                        currentUser.setReadExternalStorage(false);
                        currentUser.commit();
                    }
                    progressView.dismiss2();
                    requestPermission(10);
                    return null;
                }
            });
            ((ConfirmDialog) this.progressView).show2();
        } else {
            this.progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_unauthorized, false);
            ((ConfirmDialog) this.progressView).show2();
        }
    }

    /**
     * Both must exist, since the callback is created only in requestLocation.
     */
    public void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Shows the out-of-memory message and reloads the list from storage.
     */
    @Override
    public void onRoomsSynced() {
        ToastUtils.show(getActivity(), R.string.toast_error_out_of_memory);
        reloadMessages();
    }

    @Override
    protected void onToolbarReset() {
        dismissProgressView();
    }

    /**
     * For the shown room only: reloads the list and jumps to the newest message.
     */
    @Override
    public void onRoomChanged(String roomJid) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }

        // Update messages on the screen.
        reloadMessages();
        scrollToLatest();
    }

    /**
     * Re-reads the room so the title follows a rename.
     */
    @Override
    public void onRoomUnread(String roomJid) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }
        room = getSettingsService().getRoom(roomJid);
        actionBarTitle.setText(room.getName());
    }

    /**
     * Shows the message and replaces this screen with a new talk list; used wherever the room can
     * no longer be shown.
     */
    private void showErrorAndNavigate(int resourceId) {
        ToastUtils.show(getActivity(), resourceId);
        TalkListFragment listFragment = TalkListFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(listFragment, 2);
    }

    /**
     * Copies the type, body, file and timestamp fields the forwarding destination needs; nothing
     * else of the message is carried.
     */
    private ForwardingMessage buildForwardingMessage(Conversation conversation) {
        ForwardingMessage forwardingMessage = new ForwardingMessage();

        forwardingMessage.setType(conversation.getType());
        forwardingMessage.setBody(conversation.getBody());
        forwardingMessage.setFileId(conversation.getFileId());
        forwardingMessage.setFilename(conversation.getFilename());
        forwardingMessage.setTimestamp(conversation.getTimestamp());

        return forwardingMessage;
    }


    /**
     * Turns a message into the reply reference. Only senders found in memberMap get a reply panel;
     * a file of an allowed image type shows its thumbnail, another file its name, and text is
     * shown with small emoticons.
     */
    private void bindMessage(Conversation item) {
        // To update a preview
        clearImagePreview();
        RoomUser contact = memberMap.get(item.getSenderJid());
        if (contact != null) {
            String displayName = contact.getEmail();
            prepareReply(item, displayName);
            replyNameText.setText(displayName);

            if (StringUtils.isNotEmpty(item.getFileId())) {
                String mimeType = item.getMimeType();
                if (imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(mimeType)) {
                    loadImage(item.getFileId(), item.getFilename(), attachIcon);
                    replyMessageText.setVisibility(View.GONE);
                    attachIcon.setVisibility(View.VISIBLE);
                } else {
                    replyMessageText.setText(item.getFilename());
                    replyMessageText.setVisibility(View.VISIBLE);
                    attachIcon.setVisibility(View.GONE);
                }
            } else {
                String body = item.getBody();
                Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), body, SMALL_SIZE);
                replyMessageText.setText(spannable);
                replyMessageText.setVisibility(View.VISIBLE);
                attachIcon.setVisibility(View.GONE);
            }

            replyPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * showGotoForSettings true is the denial path: it returns when a rationale dialog already ran
     * for this request and otherwise offers the app's settings page. false is the rationale path,
     * whose OK button requests the permission again.
     */
    private void showLocationPermissionDialog(boolean showGotoForSettings) {
        if (showGotoForSettings && this.locationDialogShown) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.setMessage(R.string.dialog_permission_message_location);
        if (showGotoForSettings) {
            builder.setPositiveButton(R.string.button_settings, new ClickAction() {
                @Override
                protected void performAction() {
                    getAppContainer().getRepository().setLaunchingExternalActivity(true);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI makes ACTION_APPLICATION_DETAILS_SETTINGS open this app's
                    // own settings page.
                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        } else {
            builder.setPositiveButton(R.string.button_ok, new ClickAction() {
                @Override
                protected void performAction() {
                    requestPermission(1);
                }
            });
        }
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Sets the talk notification flag off the UI thread; a NotFoundRestException clears the room
     * state and leaves, and the progress is hidden in every case.
     */
    private void setMuted(boolean muted) {
        showLoadingDialog();
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSyncService().setTalkNotification(room.getPath(), muted);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                getActivity().invalidateOptionsMenu();
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable e) {
                if (e instanceof NotFoundRestException) {
                    getSettingsService().clearAllRoomState(room.getPath());
                    showErrorAndNavigate(R.string.toast_error_muc_unavailable);
                } else if (e instanceof NetworkDisconnectedException) {
                    ToastUtils.show(getActivity(), R.string.toast_error_network_disconnected);
                } else {
                    ToastUtils.showError(getActivity());
                }
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                getMainActivity().hideProgress();
            }
        });
    }

    private boolean isBlocked(String jid) {
        return getSyncService().isTalkHidden(jid);
    }

    /**
     * For the shown room, leaves the screen with the already-left message.
     */
    @Override
    public void onMessageReceived(String roomJid) {
        if (!roomJid.equals(room.getPath())) {
            return;
        }

        showErrorAndNavigate(R.string.toast_error_muc_already_left);
    }

    @Override
    public void onRoomAlert() {
        reloadMessages();
    }

    /**
     * For the shown room, stops location updates, closes dialogs and the progress, and leaves with
     * the account-expired message.
     */
    @Override
    public void onMessagesMarkedRead(String roomJid) {
        if (!roomJid.equals(room.getPath())) {
            return;
        }

        cleanUp();
        showErrorAndNavigate(R.string.toast_error_account_expired);
    }

    final void showMemberProfile(String tag, String jid) {
        TalkFragment fragment = TalkFragment.newInstance(tag, jid);
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(fragment, 1);
    }

    @Override
    public void onMessageRetracted(String roomJid) {
        if (!roomJid.equals(room.getPath())) {
            return;
        }
        showErrorAndNavigate(R.string.toast_error_muc_removed);
    }

    @Override
    public void onRoomRemoved(String roomJid) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }

        ToastUtils.show(getActivity(), R.string.toast_error_send_message);
        reloadMessages();
        scrollToLatest();
    }


    /**
     * 10 requests storage and 1 fine location; any other code does nothing. The repository is told
     * an external activity is starting in both cases.
     */
    private void requestPermission(int requestCode) {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);

        if (requestCode == 10) {
            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (requestCode == 1) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    /**
     * Scrolls the position to the current disposition relatively.
     */
    private void scrollToPosition(int position) {
        LinearLayoutManager lm = (LinearLayoutManager) messageList.getLayoutManager();
        if (lm == null) {
            return;
        }
        // Example: position 20 while row 3 is at the top scrolls to row 23.
        position += lm.findFirstVisibleItemPosition();
        messageList.scrollToPosition(position);
    }


    /**
     * Only delivered messages that are not buttons, drop-downs, carousels or stamps and are not
     * deleted qualify; the swipe-to-reply check uses this.
     */
    private boolean isForwardable(Conversation item) {
        SendStatus status = SendStatus.toSendStatus(item.getSendStatus());
        if (SendStatus.SUCCEEDED != status) {
            return false;
        }

        switch (MimeTypeUtils.MimeType.getByValue(item.getMimeType())) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_BUTTON_VERTICAL:
            case TEXT_DROP_DOWN_BUTTON:
            case TEXT_CAROUSEL:
            case TEXT_STAMP:
                return false;
            default:
                return !item.isDeleted();
        }
    }

    /**
     * For the shown room: reloads, shows the message as a notice, and scrolls when it is the
     * user's own or when the list is at the bottom, marking the room read in that case.
     */
    @Override
    public void onMessageDeleted(String roomJid, String messageId) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }

        // Update messages on the screen.
        reloadMessages();
        Conversation msg = getSettingsService().findMessage(roomJid, messageId);
        showNewMessagePreview(msg);

        if (msg.getSenderJid().equals(getLoginId())) {
            scrollToLatest();
        } else if (atBottom) {
            scrollToLatest();
            markAsRead();
        }
    }

    /**
     * Hides the action bar before the destination picker replaces this screen.
     */
    @SuppressLint("RestrictedApi")
    public void forwardMessage(Conversation conversation) {
        ForwardingMessage forwardingMessage = buildForwardingMessage(conversation);

        getActionBar().hide();

        ForwardingDestinationFragment fragment = ForwardingDestinationFragment.newInstance(forwardingMessage);
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(fragment, 1);
    }

    /**
     * Formats the picked time with two digits each, e.g. 9 and 5 give "09:05", and adds the
     * current time-zone offset before sending the postback.
     */
    private void showTimePicker(View view, ContactCard contactCard) {
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                String timeStr = String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
                Params params = new Params();
                params.setTime(timeStr);
                String timeZone = StringUtils.formatTimeZoneOffset(new Date());
                params.setTimezone(timeZone);
                sendDatetimeMessage(view, contactCard, params);
            }
        };
        TimePickerFragment timePickerFragment = new TimePickerFragment(onTimeSetListener, contactCard.getMinTime(), contactCard.getMaxTime(), contactCard.getDefaultTime());
        timePickerFragment.show(getActivity().getSupportFragmentManager(), timePickerFragment.getTag());
    }

    /**
     * For the shown room: reloads the list and jumps to the newest message.
     */
    @Override
    public void onMessageDelivered(String jid, String ref) {
        if (!room.getPath().equals(jid)) {
            return;
        }
        // Update messages on the screen.
        reloadMessages();
        scrollToLatest();
    }

    /**
     * Compared with getJid, while most other callbacks compare with getPath; a match pops this
     * screen.
     */
    @Override
    public void onMessagesCleared(String roomJid) {
        if (!roomJid.equals(room.getJid())) {
            return;
        }

        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Resends a failed message: its id, sender and preview go to sendMessageToRoom, the message
     * itself to sendMessage, and the list reloads so the new send state shows.
     */
    public void persistMessage(Conversation message) {
        getSettingsService().sendMessageToRoom(message.getMessageId(), message.getSenderJid(), message.getPreview());
        getSettingsService().sendMessage(getRoom().getJid(), message);
        reloadMessages();
    }

    /**
     * Error dialog with a close action only; checkUseTime uses it for ERROR results.
     */
    private void showErrorDialog(CharSequence error) {
        progressView = new MessageDialog(getActivity());
        ((MessageDialog) progressView).setTitle(error);
        ((MessageDialog) progressView).setNegativeAction((dialog) -> {
            progressView.dismiss2();
            return null;
        }, R.string.button_close);
        ((MessageDialog) progressView).show();
    }

    // Shows a preview of an incoming message while the list is not scrolled to the bottom.
    void showNewMessagePreview(Conversation message) {
        // No notice while the bottom is visible, for read messages, or for the user's own
        // messages.
        if (atBottom) {
            return;
        }
        if (message.isRead()) {
            return;
        }
        if (getAppContainer().getCurrentJid().equals(message.getSenderJid())) {
            return;
        }
        String body = message.getBody();
        String attachmentUrl = message.getAttachmentUrl();
        String attachmentName = message.getAttachmentName();
        CharSequence preview;
        // Shake system messages are parsed for display; any other message becomes the sender's
        // mention name, ":" and then the attachment name, the stamp label, or the
        // emoticon-formatted body, in that order of preference.
        if (message.isSystemMessage() && SystemMessageParser.isShakeMessage(message.getBody())) {
            preview = getAppContainer().getSession().parse(getActivity(), body);
        } else {
            String senderName = memberMap.get(message.getSenderJid()).getMentionName();
            preview = StringUtils.hasText(attachmentUrl) && StringUtils.hasText(attachmentName)
                ? formatSender(senderName, attachmentName)
                : StringUtils.hasText(message.getStampId())
                ? formatSender(senderName, getContext().getResources().getString(R.string.new_messages_stamp))
                : formatSender(senderName, EmoticonHelper.applyEmoticons(getActivity(), body, "small"));
        }
        emptyText.setText(preview);
        showInputPanel();
        // loadingFlag tells the scroll listener that reaching the bottom should now mark the room
        // read.
        loadingFlag = true;
    }

    private void openPreview(String first, String second, String third) {
        PreviewFragment fragment = PreviewFragment.newInstance(first, second, third);
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    /**
     * Runs the settings service's leaveRoom with the JID on the I/O thread. On success the status
     * argument becomes JOINED, so later checks such as onResume and loadRoomProfile treat the user
     * as a member, and initRoom loads members, profiles and messages.
     */
    private void joinRoom(String roomJid, View joinArea) {
        showLoadingDialog();
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getSettingsService().leaveRoom(roomJid);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
            @Override
            public void onComplete() {
                getArguments().putInt("status", MucStatus.JOINED.getValue());
                getActivity().invalidateOptionsMenu();
                joinArea.setVisibility(View.GONE);
                initRoom(roomJid);
                getMainActivity().hideProgress();
            }

            @Override
            public void onError(Throwable error) {
                if (error instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) error).getHttpStatus();
                    switch (httpStatus) {
                        case BAD_REQUEST:
                            getSettingsService().clearAllRoomState(roomJid);
                            ToastUtils.show(getActivity(), R.string.toast_error_muc_already_left);
                            getActivity().getSupportFragmentManager().popBackStack();
                            break;
                        case UNAUTHORIZED:
                            ToastUtils.show(getContext(), R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getSettingsService().clearAllRoomState(roomJid);
                            ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                            getActivity().getSupportFragmentManager().popBackStack();
                            break;
                        default:
                            LOG3.error("mucParticipate", error);
                            ToastUtils.showError(getContext(), R.string.unknown);
                            break;
                    }
                } else if (error instanceof NotFoundRestException) {
                    getSettingsService().clearAllRoomState(roomJid);
                    ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ToastUtils.showError(getContext());
                }
                getMainActivity().hideProgress();
            }
        }));
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * After confirmation the message goes to sendMessageToRoomObj and the talk is refreshed off
     * the UI thread; success shows a snackbar and reloads, and a cancelled task stays silent.
     */
    public void confirmDeleteMessage(Conversation message) {
        progressView = new ConfirmDialog(this, R.string.dialog_message_confirm_delete_message);
        ((ConfirmDialog) progressView).setNegativeListener((dialog) -> {
            progressView.dismiss2();
            // exec delete message
            String roomJid = room.getJid();
            getAsyncQueue().submitRunnable(new Runnable() {
                @Override
                public void run() {
                    getSettingsService().sendMessageToRoomObj(roomJid, message);
                    getSyncService().refreshTalk(roomJid);
                }
            }).addResultListener(new ResultListener<Void>() {
                @Override
                public void onResult(Void unused) {
                    SnackbarHelper.showSnackbarOnView((MainActivity) getContext(), messageList,
                        R.string.snack_message_deleted);
                    reloadMessages();
                }
            }).addFailureListener(new FailureListener() {
                @Override
                public void onFailure(Throwable error) {
                    if (!(error instanceof CancellationException)) {
                        LOG3.error("Failed to Delete Message", error);
                        ToastUtils.show(getContext(), R.string.toast_error_message_delete_failed);
                    }
                }
            });
            return null;
        });
        ((ConfirmDialog) progressView).show2();
    }

    /**
     * Chooses the picker from the action's mode, stored in getCompany: calendar and drumroll dates
     * share the date picker, and unknown modes get a not-supported message.
     */
    void dispatchMenuAction(View view, ContactCard actionModel) {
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
                ToastUtils.show(getContext(),
                    R.string.toast_error_talk_menu_not_supported);
                break;
        }
    }

    private void showMembers(String name, List<Category> members) {
        TaggingFragment fragment = TaggingFragment.newInstance(name, members);
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    /**
     * roomJid must not be null; status is stored as its int value and read back with
     * MucStatus.toMucStatus.
     */
    public static MucFragment newInstance(String roomJid, MucStatus status) {
        ArgumentValidator.checkNotNull(roomJid, "roomJid");
        Bundle arguments = new Bundle();
        arguments.putString("roomJid", roomJid);
        arguments.putInt("status", status.getValue());
        arguments.putString("PREVIOUS", "muc");

        MucFragment fragment = new MucFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A non-positive maximum means no limit. Otherwise the room counts as full when
     * findRecentMessagesByRoomId returns exactly two entries; a snackbar is created and false
     * tells the caller to stop.
     */
    boolean checkMemberLimit(long companyPlanId) {
        if (getDeviceService().getMucMaxMembers() <= 0) {
            return true;
        }
        if (getSettingsService().findRecentMessagesByRoomId(companyPlanId).size() == 2) {
            snackbar = SnackbarHelper.createSnackbar(getActivity(), R.string.snack_room_members_number_restrict);
            return false;
        }
        return true;
    }

    /**
     * Fills the room header row of the invitation grid; the comment is parsed, linkified and shown
     * only when non-empty.
     */
    void loadMemberProfile(InviteeAdapter.RoomInvitationViewHolder holder) {
        getAsyncQueue().submit(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                return getProfileService().refreshProfile(getRoom().getJid());
            }
        }).addResultListener(new ResultListener<Profile>() {
            @Override
            public void onResult(Profile profile) {

                loadAvatar(getRoom().getJid(), holder.avatar,
                    ProfileImage.Size.LARGE.getValue(),
                    R.drawable.ic_row_room);

                holder.title.setText(profile.getName());
                if (StringUtils.isNotEmpty(profile.getComment())) {

                    final String formattedText = getAppContainer().getUserSettings().
                        parse(getActivity(), profile.getComment());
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
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable error) {
                LOG3.error("error", error);
            }
        });
    }

    /**
     * For the shown room: loads the newest messages, reloads the list, refreshes title and menu,
     * and repeats the member-limit check.
     */
    @Override
    public void onRoomMembersUpdated(String roomJid, List<String> memberJids) {
        if (!room.getJid().equals(roomJid)) {
            return;
        }
        loadMembers();
        reloadMessages();
        refreshHeader();
        checkMemberLimit(getRoom().getOid().longValue());
    }

    /**
     * Scrolls back only if the list was at the bottom when the user last typed or toggled a panel.
     */
    @Override
    public void onKeyboardHidden() {
        if (keyboardShown) {
            scrollToLatest();
        }
    }

    /**
     * Used only by the paging fallback; it replaces the adapter's whole list.
     */
    private void loadMessages(int offset) {
        List<Conversation> messages = getSettingsService().findRecentMessages(
            room.getJid(), offset);
        messageAdapter.setMessages(messages);
    }

    private void showYearMonthPicker(View view, ContactCard actionModel) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months start at 0, so 1 is added: monthOfYear 0 and year Y give
                // "Y-01".
                String date = year + "-" + String.format(Locale.getDefault(), "%02d", (monthOfYear + 1));
                Params param = new Params();
                param.setDate(date);
                param.setTimezone(StringUtils.formatTimeZoneOffset(new Date()));
                sendDatetimeMessage(view, actionModel, param);
            }
        };

        YearMonthPickerFragment local = new YearMonthPickerFragment(listener,
            actionModel.getCountry(), actionModel.getPostalCode(), actionModel.getWebsite());

        local.show(getActivity().getSupportFragmentManager(), local.getTag());
    }

    /**
     * Wires the emoticon area; when emoticons are disabled the button is hidden and nothing else
     * is set up. The old tab mediator is detached before a new one is built, so a second call,
     * e.g. from afterAuthRetry, leaves one mediator on the tab layout.
     */
    private void bindViews(View rootView) {
        contentContainer = rootView.findViewById(R.id.emoticonArea);
        emoticonPager = rootView.findViewById(R.id.viewPagerEmoticon);
        emoticonTab = rootView.findViewById(R.id.emoticonTab);
        emoticonButton = rootView.findViewById(R.id.buttonSwitchKeyboard);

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
        if (emoticonTabMediator != null) {
            emoticonTabMediator.detach();
        }
        emoticonTabMediator = new TabLayoutMediator(emoticonTab, emoticonPager, (tabItem, position) -> {
            View itemView = getLayoutInflater().inflate(R.layout.pager_stamp_tab, null);
            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(adapter.getIconResource(position));
            tabItem.setCustomView(itemView);
        });
        emoticonTabMediator.attach();


        ((FrameLayout) rootView.findViewById(R.id.selectInputDeleteArea)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete area sends a single ACTION_DOWN DEL key event to the input, as if the
                // key had been pressed.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                messageInput.dispatchKeyEvent(event);
            }
        });

        // The button toggles: with a panel open it closes both and brings the keyboard back;
        // otherwise it hides the keyboard and opens the emoticon pager when stamps are enabled and
        // emoticonPanelVisible is set, else the notice area.
        emoticonButton.setOnClickListener((v) -> {

            if (isMentionShown() || isStampPickerShown()) {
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

    /**
     * Builds the stamp picker when stamps are enabled and stamp sets are stored; an empty store
     * turns emoticonPanelVisible off. The tab mediator is rebuilt on each call, and
     * defaultStampTab is selected at the end.
     */
    private void setupStampPanel(View rootView, int defaultStampTab) {
        if (!hasMore) {
            return;
        }
        List<Attachment> pair = getNotificationService().getStampSets();

        if (CollectionUtils.isEmpty(pair)) {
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
                    // The first tap on a stamp previews it; a second tap on the same stamp, whose
                    // id now equals imageUrl, sends it.
                    if (!stamp.getTalkJid().equals(imageUrl)) {
                        showStamp(stamp, holder);
                    } else {
                        sendStamp(stamp.getTalkJid(), holder);
                    }


                }

                @Override
                public void onStampDoubleTapped(
                    Stamp stamp, com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter.StampImageViewHolder holder) {
                    // A double tap sends at once, dropping any reply reference and preview.
                    clearReply();
                    clearImagePreview();
                    sendStamp(stamp.getTalkJid(), holder);
                }
            };
        stampFragment
            = new com.pelsatix.messenger.view.fragment.stamp.StampAdapter(getContext(), pair, stampSelectedListener);
        // dialogShown means stamps exist in the history; the pager then has a history page at
        // position 0.
        dialogShown = !CollectionUtils.isEmpty(getNotificationService().getAllStamps());
        viewPager.setAdapter(stampFragment);
        if (bottomTab != null) {
            bottomTab.detach();
        }
        bottomTab = new TabLayoutMediator(stampTabs, viewPager, (tab, position) -> {

            View itemView = getLayoutInflater().inflate(R.layout.pager_stamp_tab, null);
            Bitmap bmp = null;
            // With history, position 0 is the history icon and position n shows set n - 1, e.g.
            // position 2 uses pair.get(1); without history position n is set n. A failed decode
            // falls back to the emoticon icon.
            if (dialogShown) {
                if (position > 0) {
                    Attachment attachment = pair.get(position - 1);
                    bmp = BitmapFactory.decodeByteArray(attachment.getData(), 0, attachment.getData().length);
                }
            } else {
                Attachment entry = pair.get(position);
                bmp = BitmapFactory.decodeByteArray(entry.getData(), 0, entry.getData().length);
            }
            if (bmp == null) {
                if (dialogShown && position == 0) {
                    ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_history);
                } else {
                    ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_emoticon);
                }
            } else {
                ((ImageView) itemView.findViewById(R.id.icon)).setImageBitmap(bmp);
            }
            tab.setCustomView(itemView);
        });
        bottomTab.attach();
        // requireNonNull throws if the requested tab does not exist, e.g. a position past the last
        // tab.
        Objects.requireNonNull(stampTabs.getTabAt(defaultStampTab)).select();

    }

    /**
     * Runs the presence service call with the key before an action; the callback's onComplete
     * follows success. On any error onError runs first, and a FORBIDDEN response may still lead to
     * onComplete through its warning dialog.
     */
    private void checkUseTime(String roomJid, RestCallback callback) {
        // The call runs on the I/O thread and its result arrives on the main thread, where the
        // dialogs can open.
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getPresenceService().unregisterPushToken(roomJid);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onError(Throwable error) {
                callback.onError();
                // A FORBIDDEN body is read with a new ObjectMapper into UseTimeMessage; other
                // statuses and other exceptions go to the observer's default handling, and an
                // unreadable body shows a generic error.
                if (error instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) error).getHttpStatus();
                    switch (httpStatus) {
                        case FORBIDDEN:
                            try {
                                String errorResponseString = ((RestErrorException) error).getErrorResponseString();
                                UseTimeMessage message = new ObjectMapper()
                                    .readValue(errorResponseString, UseTimeMessage.class);
                                // WARNING opens a confirmation whose send button runs onComplete,
                                // so the action goes ahead once the user accepts; ERROR only shows
                                // the message.
                                switch (message.getEnumType()) {
                                    case WARNING:
                                        MucFragment.this.showConfirmDialog(new RestCallback() {
                                            @Override
                                            public void onComplete() {
                                                callback.onComplete();
                                            }

                                            @Override
                                            public void onError() {}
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
                                LOG3.error("Failed to Check UseTime.", parseError);
                                ToastUtils.showError(getActivity());
                                break;
                            }
                        default:
                            super.onError(error);
                            break;
                    }
                } else {
                    super.onError(error);
                }
            }
        }.setFragmentContext(this, getAppContainer())));
    }

    /**
     * Streams the document to the room on the I/O thread; the stream is closed in finally whether
     * the send succeeds or fails. FileNotFoundException and other IOExceptions are rewrapped so
     * onError shows the load-file message.
     */
    private void uploadFile(final MucDetailScreen.MemberHolder holder, final Uri uri) {
        holder.getDescription();
        final String memberName = holder.getFileName();
        final String memberId = holder.getType();
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                InputStream stream = null;
                try {
                    // The content resolver's stream is buffered and passed to sendFileMessage with
                    // the file name and type from the holder.
                    stream = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri));
                    getSettingsService().sendFileMessage(room.getPath(), memberName, memberId, stream);

                } catch (RuntimeException ex) {
                    throw ex;

                } catch (FileNotFoundException ex) {
                    throw new IOException("File Not Found.", ex);

                } catch (IOException ex) {
                    throw new IOException("Can not load the image: name=temp.bitmap", ex);

                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            LOG3.error("Closing the stream failed.", ex);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
            @Override
            public void onError(Throwable ex) {
                // Errors map to messages: count limit, size limit (OutOfMemoryError included),
                // unreadable file, or the generic send failure, which is also logged.
                if (ex instanceof UploadLimitCountException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_upload_limit_exceeded);
                } else if (ex instanceof UploadLimitSizeException || ex instanceof OutOfMemoryError) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                } else if (ex instanceof IOException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_load_file);
                } else {
                    LOG3.error("Failed to send the file", ex);
                    ToastUtils.showError(getActivity(), R.string.toast_error_send_file);
                }
            }

            @Override
            public void onComplete() {
                //no-op
            }
        }));
    }

    /**
     * The stamp cell is unclickable while sending so it cannot be sent twice, and clickable again
     * in both outcomes.
     */
    private void sendStamp(final String stampId, final StampImageAdapter.StampImageViewHolder holder) {
        holder.itemView.setClickable(false);
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() {
                getSettingsService().sendMessageWithMentions(room.getPath(), "", null, null, stampId);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                clearImagePreview();
                // Records the send time for the history page. With a history page only the pager's
                // first page is refreshed; without one the panel is rebuilt with position + 1
                // selected, which keeps the same set if the rebuilt panel gains the history tab at
                // position 0.
                getNotificationService().setStampDate(stampId, new Date());
                if (dialogShown) {
                    stampFragment.notifyItemChanged(0);
                } else {
                    int position = stampTabs.getSelectedTabPosition();
                    setupStampPanel(getView(), position + 1);
                }
                imageUrl = null;
                holder.itemView.setClickable(true);
            }

            @Override
            public void onError(Throwable e) {
                clearImagePreview();
                holder.itemView.setClickable(true);
                if (e instanceof XMPPNotAuthorizedException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                } else {
                    super.onError(e);
                }
            }
        }));
    }

    /**
     * Asks for text and sends it as the prefix, a space and the trimmed text; empty input sends
     * nothing. Both buttons close the dialog.
     */
    void showSendMessageDialog(String text, String placeHolder, final String messagePrefix) {
        progressView = new InputDialog(getMainActivity(), false);
        ((InputDialog) progressView).setTitle(text);
        if (StringUtils.isNotEmpty(placeHolder)) {
            ((InputDialog) progressView).getInputLayout().setHint(placeHolder);
        }
        ((InputDialog) progressView).setPositiveAction(
                new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        String message = StringUtils.trim(((InputDialog) progressView).getText());
                        if (StringUtils.isNotEmpty(message)) {
                            sendMessage(messagePrefix + " " + message);
                        }

                        progressView.dismiss2();
                        KeyboardUtils.hideKeyboard(getMainActivity());
                        return null;
                    }
                },
                R.string.button_send_message);
        ((InputDialog) progressView).setNegativeAction(
                new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        progressView.dismiss2();
                        return null;
                    }
                });
        ((InputDialog) progressView).show();
        KeyboardUtils.showKeyboard(getMainActivity());
    }

    /**
     * Shows a linkified message in a padded text view; OK closes the dialog and resets the
     * spinner, if one is given, to its first entry.
     */
    void showAlertWithSpinner(String title, String message, final Spinner spinner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.setTitle(title);

        TextView view = new TextView(getContext());
        SpannableStringBuilder builder1 = new SpannableStringBuilder(message);
        view.setText(StringUtils.linkify(getContext(), builder1, view));

        view.setTextSize(16);
        view.setTextColor(getContext().getColor(R.color.textcolor));
        view.setPadding(60, 20, 60, 40);

        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (spinner != null) spinner.setSelection(0);
            }
        });

        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
    }

    /**
     * Confirmation used for WARNING results of checkUseTime: its send button dismisses the dialog
     * and runs the callback's onComplete.
     */
    private void showConfirmDialog(final RestCallback callback, CharSequence message) {
        progressView = new ConfirmDialog(getActivity(), message);
        ((ConfirmDialog) progressView).setPositiveListener(
                new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        progressView.dismiss2();
                        callback.onComplete();
                        return null;
                    }
                },
                R.string.button_send_message);

        ((ConfirmDialog) progressView).show2();
    }

    //Cursor position in the input window
    @Override
    public int getCount2() {
        // MentionFilter compares mention starts with this caret position, so only a mention
        // beginning before the caret is completed.
        return messageInput.getSelectionStart();
    }

    //User auto-format when selected is done here, after user selects form suggestion window
    private void insertMention(UserItem item, int mentionEnd) {
        //Set flag, needed as having setSpan triggers a validateInputText event from input field
        fullscreenFlag = true;

        // A candidate with a room type is measured by its getRoomId value, any other by its name.
        String userText = StringUtils.isNotEmpty(item.getRoomType()) ? item.getRoomId() : item.getName();
        // Example: matchStart 6 and name "Bob" give 10, so the span covers "@Bob" from 6 to 10 and
        // the caret goes to 11, past the space that convertResultToString appends.
        int spancount = userText.length() + mentionEnd + 1;

        //Do not allow two mentions in same location
        if (messageInput.getText().getSpans(mentionEnd, spancount, MentionSpan.class).length > 0) {
            fullscreenFlag = false;
            return;
        }
        //Set mention to value "0" if nothing has been previously typed in input field
        if (messageInput.getText().length() == 0) spancount = 0;

        // The span style marks the mention; afterTextChanged later deletes the whole span with its
        // text when any of it is edited.
        messageInput.getText().setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), mentionEnd, spancount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageInput.setSelection(spancount + 1);
        messageInput.requestFocus();

        //Turn off flag from above
        fullscreenFlag = false;
    }


    //Styles message mentions
    private Spannable highlightMentions(Spannable message, java.util.List<RoomUser> memberList) {
        // Returns null for empty input. For each mention, the first member whose mention name
        // prefixes the text after "@" is added to memberSet and styled over "@" plus the name;
        // e.g. "@Bobby" with member "Bob" styles only "@Bob".
        if (StringUtils.isEmpty(message)) {
            return null;
        }
        // Reuses the shared static builder, so the draft's spans are set on that builder and
        // returned from it.
        EMPTY_BUILDER.clear();
        EMPTY_BUILDER.append(message);

        Matcher mention_start = StringUtils.MENTION_PATTERN.matcher(message);
        Matcher mention_end = StringUtils.MENTION_START_PATTERN.matcher(message);

        while (mention_end.find()) {
            if (mention_start.find(mention_end.end() - 1)) {
                int mentionStart = mention_start.start();
                int mentionEnd = mention_start.end();
                CharSequence mentionText = message.subSequence(mentionStart + 1, mentionEnd);
                String mentionString = mentionText.toString();

                UserItem mentionFound = null;
                for (RoomUser member : memberList) {
                    if (mentionString.startsWith(member.getMentionName())) {
                        mentionFound = candidatesById.get(member.getUserId());
                        if (memberSet == null) {
                            memberSet = new HashSet<>();
                        }
                        memberSet.add(mentionFound);


                        EMPTY_BUILDER.setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), mentionStart, mentionStart + member.getMentionName().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }

            }
        }
        return EMPTY_BUILDER;
    }

    /**
     * Example: sender "Ann" and message "hi" give "Ann:hi", without a space.
     */
    private CharSequence formatSender(String sender, CharSequence message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(sender).append(":").append(message);
        return builder;
    }

    /**
     * Downloads a thumbnail and draws it into the row's image; a file id that getFileUri cannot
     * parse, or a failed download, draws the placeholder. downloadPaths stores the path, or an
     * empty string after a failure, under the URL.
     */
    private void loadImageInto(final String url, final String id, View parentView) {
        final View view = parentView;
        final ImageView imageView = view.findViewById(R.id.imageViewContent);

        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getGroupService().downloadThumbnail(url, id);
            }
        }).addResultListener(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder value) {
                // A result that arrives after the screen left the resumed state is dropped.
                if (!isResumed()) {
                    return;
                }
                try {
                    String filePath = SystemServices.getFileUri(getActivity(), value.getFileId()).toString();
                    setImageFromPath(view, imageView, filePath);
                    downloadPaths.put(url, filePath);
                } catch (NumberFormatException e) {
                    setImageFromPath(view, imageView, "");
                    downloadPaths.put(url, "");
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                setImageFromPath(view, imageView, "");
                downloadPaths.put(url, "");
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                View progressBar = view.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                view.findViewById(R.id.imageViewContent).setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Same download as loadImageInto for a bare ImageView, used for the reply panel's thumbnail.
     */
    private void loadImage(final String url, final String id, ImageView imageView) {
        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getGroupService().downloadThumbnail(url, id);
            }
        }).addResultListener(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder value) {
                if (!isResumed()) {
                    return;
                }
                try {
                    String filePath = SystemServices.getFileUri(getActivity(), value.getFileId()).toString();
                    setImagePath(imageView, filePath);
                    downloadPaths.put(url, filePath);
                } catch (NumberFormatException e) {
                    setImagePath(imageView, "");
                    downloadPaths.put(url, "");
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                setImagePath(imageView, "");
                downloadPaths.put(url, "");
            }
        });
    }

    /**
     * Decodes once to learn the size and again through decodeSampledFile, then sizes the view with
     * applyImageSize; if the sampled decode fails, the first bitmap is kept.
     */
    private void setImageFromPath(View view, ImageView imageView, String filePath) {
        Uri uri = Uri.parse(filePath);
        File file = new File(uri.getPath());

        Bitmap drawBitmap;
        if (file.exists()) {
            drawBitmap = BitmapFactory.decodeFile(uri.getPath());
            int width = drawBitmap.getWidth();
            int height = drawBitmap.getHeight();

            try

            {
                String path = uri.getPath();
                drawBitmap = BitmapUtils.decodeSampledFile(path, width, height);
                width = drawBitmap.getWidth();
                height = drawBitmap.getHeight();

            } catch (IOException
                    e) {
                LOG3.error("Failed to read ExifInterface.", e);
            }
            imageView.setImageBitmap(drawBitmap);
            applyImageSize(width, height, imageView);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
            // Missing file: a square placeholder a quarter of halfScreenWidth wide, e.g. 135 for
            // 540, which applyImageSize doubles to 270 by 270; clicks and long clicks are turned
            // off.
            int size = halfScreenWidth / 4;
            applyImageSize(size, size, imageView);

            imageView.setOnClickListener(null);
            imageView.setLongClickable(false);
        }
        /*set the height of layout in order to display loading indicator*/
        ViewGroup.LayoutParams plp = imageView.getLayoutParams();
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        vlp.width = plp.width;
        vlp.height = plp.height;
        imageView.setLayoutParams(vlp);
    }

    // load the downloaded path
    private void setImagePath(ImageView imageView, String filePath) {
        Uri uri = Uri.parse(filePath);
        File file = new File(uri.getPath());

        Bitmap drawBitmap;
        if (file.exists()) {
            drawBitmap = BitmapFactory.decodeFile(uri.getPath());
            int width = drawBitmap.getWidth();
            int height = drawBitmap.getHeight();

            try {
                String path = uri.getPath();
                drawBitmap = BitmapUtils.decodeSampledFile(path, width, height);

            } catch (IOException e) {
                LOG3.error("Failed to read ExifInterface.", e);
            }
            imageView.setImageBitmap(drawBitmap);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
        }

        imageView.setVisibility(View.VISIBLE);

    }

    /**
     * Downloads a stamp into the cache and reads it back; an empty cache entry shows the emoticon
     * icon and a failed download the no_image drawable.
     */
    private void loadStamp(final String stampId, final View view) {
        final ImageView stampImage = view.findViewById(R.id.stampViewContent);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getNotificationService().downloadStamp(stampId);

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                byte[] encodedByte = getNotificationService().getCachedStamp(stampId);
                if (encodedByte != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(encodedByte, 0, encodedByte.length);
                    stampImage.setImageBitmap(bitmap);
                } else {
                    stampImage.setImageResource(R.drawable.ic_emoticon);
                }
                /*set the height of layout in order to display loading indicator*/
                ViewGroup.LayoutParams vlp = view.getLayoutParams();
                vlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                stampImage.setLayoutParams(vlp);
                progressBar.setVisibility(View.GONE);
                stampImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Throwable e) {
                stampImage.setImageResource(R.drawable.no_image);
                progressBar.setVisibility(View.GONE);
                stampImage.setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * Fetches the metadata of the url once and adds preview rows to the holders registered for it.
     */
    private void registerHolder(final String url, MessageAdapter.MessageViewHolder holder, final int position, final UUID messageId) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        // Holders are kept per URL and message UUID, so several rows with the same link all get
        // the result of one request.
        HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap = pendingHolders.get(url);
        if (holderMap == null) {
            holderMap = new HashMap<>();
        }

        holderMap.put(messageId, holder);
        pendingHolders.put(url, holderMap);
        // Each waiting holder keeps its own link position.
        HashMap<UUID, Integer> positions = pendingPositions.get(url);
        if (positions == null) {
            positions = new HashMap<>();
        }
        positions.put(messageId, position);
        pendingPositions.put(url, positions);
        // loadedIds is shared with loadUrlPreview, so a URL already being fetched by either method
        // is not fetched again here; the holder just stays registered.
        if (loadedIds.contains(url)) {
            return;
        }

        loadedIds.add(url);
        getAsyncQueue().submit(new Callable<Document>() {
            @Override
            public Document call() throws Exception {

                ConnectivityManager cm = SystemServices.getConnectivityManager(getActivity());
                // The offline flag, true when there is no active network or it is not connected,
                // is passed on with the size limits.
                boolean offline = cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected();

                return getRegistrationService().loadUrlPreview(url, headerHeight, menuWidth, halfScreenWidth, offline);
            }
        }).addResultListener(new ResultListener<Document>() {
            @Override
            public void onResult(Document result) {
                if (result == null) return;

                String title = result.getTitle();
                if (StringUtils.isEmpty(title)) return;

                HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap = pendingHolders.get(url);
                if (holderMap == null || holderMap.size() <= 0) return;

                Set<Map.Entry<UUID, MessageAdapter.MessageViewHolder>> holderSet = holderMap.entrySet();
                for (Map.Entry<UUID, MessageAdapter.MessageViewHolder> entry : holderSet) {
                    MessageAdapter.MessageViewHolder holder = entry.getValue();
                    // onBindViewHolder gives a holder a new UUID at each bind, so a recycled
                    // holder whose UUID no longer matches its key is skipped instead of getting
                    // another message's preview.
                    if (entry.getKey() != holder.messageUuid) continue;
                    int cardPosition = pendingPositions.get(url).get(entry.getKey());

                    // The title field carries the content type: PNG or JPEG becomes an image row,
                    // HTML an Open Graph card, GIF an animated image row. canShowImage decides,
                    // and the answer is stored so later binds reuse it without downloading.
                    if (title.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                        if (canShowImage(url, true)) {
                            addUrlImageRow(result, holder.openGraphListParent, cardPosition, true, false);
                            gifFlags.put(url, true);
                        } else {
                            gifFlags.put(url, false);
                        }
                    } else if (title.matches(".*text/html.*")) {
                        if (canShowImage(url, false)) {
                            addOpenGraphRow(result, holder.openGraphListParent, cardPosition, true);
                            htmlLoaded.put(url, true);
                        } else {
                            htmlLoaded.put(url, false);
                        }
                    } else if (title.matches(".*image/gif.*")) {
                        if (canShowImage(url, true)) {
                            addUrlImageRow(result, holder.openGraphListParent, cardPosition, true, true);
                            gifFlags.put(url, true);
                        } else {
                            gifFlags.put(url, false);
                        }
                    }
                }
                // The waiting entries are emptied after one result; the completion listener
                // removes the URL from loadedIds, so a later bind may fetch again.
                holderMap.clear();
                pendingPositions.get(url).clear();
                pendingHolders.put(url, holderMap);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                LOG3.error("Could not download metadata.", e);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                loadedIds.remove(url);
            }
        });
    }


    /**
     * Same download scheme as registerHolder for the reference dialog's layouts, keyed by a random
     * id per call; every layout waiting on one URL gets the position passed by the call that
     * started the download.
     */
    private void loadUrlPreview(String url, LinearLayout openGraphLayout, int urlPosition,
                                UUID authId) {

        if (StringUtils.isEmpty(url)) {
            return;
        }
        HashMap<UUID, LinearLayout> layoutMap = openGraphLayouts.get(url);
        if (layoutMap == null) {
            layoutMap = new HashMap<>();
        }
        layoutMap.put(authId, openGraphLayout);
        openGraphLayouts.put(url, layoutMap);
        // A download for this URL is already running; its result fills the registered layouts.
        if (loadedIds.contains(url)) {
            return;
        }
        loadedIds.add(url);
        getAsyncQueue().submit(new Callable<Document>() {

            @Override
            public Document call() throws Exception {
                ConnectivityManager connMgr = SystemServices.getConnectivityManager(getActivity());
                boolean offline = connMgr.getActiveNetworkInfo() == null ||
                        !connMgr.getActiveNetworkInfo().isConnected();
                return getRegistrationService().loadUrlPreview(url, headerHeight, menuWidth, halfScreenWidth, offline);
            }
        }).addResultListener(new ResultListener<Document>() {

            @Override
            public void onResult(Document metadata) {
                if (metadata == null) {
                    return;
                }
                String type = metadata.getTitle();
                if (StringUtils.isEmpty(type)) {
                    return;
                }
                HashMap<UUID, LinearLayout> layouts = openGraphLayouts.get(url);
                if (layouts != null && layouts.size() > 0) {
                    Set<Map.Entry<UUID, LinearLayout>> layoutSet = layouts.entrySet();
                    for (Map.Entry<UUID, LinearLayout> param : layoutSet) {
                        LinearLayout paramLayout = param.getValue();
                        if (type.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                            if (canShowImage(url, true)) {
                                addUrlImageRow(metadata, paramLayout, urlPosition, true, false);
                                gifFlags.put(url, true);
                            } else {
                                gifFlags.put(url, false);
                            }
                        } else if (type.matches(".*text/html.*")) {
                            if (canShowImage(url, false)) {
                                addOpenGraphRow(metadata, paramLayout, urlPosition, true);
                                htmlLoaded.put(url, true);
                            } else {
                                htmlLoaded.put(url, false);
                            }
                        } else if (type.matches(".*image/gif.*")) {
                            if (canShowImage(url, true)) {
                                addUrlImageRow(metadata, paramLayout, urlPosition, true, true);
                                gifFlags.put(url, true);
                            } else {
                                gifFlags.put(url, false);
                            }
                        }
                    }
                    layouts.clear();
                    openGraphLayouts.put(url, layouts);
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {

            @Override
            protected void handleError(Throwable e) {
                LOG3.error("Could not download metadata.", e);
            }
        }).addCompletionListener(new CompletionListener() {

            @Override
            public void onComplete() {
                loadedIds.remove(url);
            }
        });
    }

    /**
     * Adds a card only when the metadata has an author and a language, used as title and site
     * name. The row is inserted at urlPosition while the layout has more children, which keeps
     * cards in link order when results arrive out of order; e.g. with 3 children and position 1 it
     * becomes the second.
     */
    private void addOpenGraphRow(Document metadata, LinearLayout openGraphLayout, int urlPosition,
                                 boolean hasAnimation) {

        if (metadata != null && !StringUtils.isEmpty(metadata.getAuthor()) && !StringUtils.isEmpty(metadata.getLanguage())) {
            View row = getLayoutInflater().inflate(R.layout.row_open_graph, null);
            if (openGraphLayout.getChildCount() > urlPosition) {
                openGraphLayout.addView(row, urlPosition);
            } else {
                openGraphLayout.addView(row);
            }
            openGraphLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            openGraphLayout.setVisibility(View.VISIBLE);

            final LinearLayout parentLayout = (LinearLayout) row.findViewById(R.id.openGraphParent);
            View imageView = row.findViewById(R.id.openGraphImageView);
            ImageView imageContainer = (ImageView) row.findViewById(R.id.openGraphImage);
            ImageView favicon = (ImageView) row.findViewById(R.id.openGraphFavicon);
            TextView title = (TextView) row.findViewById(R.id.openGraphTitle);
            title.setText(metadata.getAuthor());

            if (StringUtils.isEmpty(metadata.getSummary())) {
                row.findViewById(R.id.openGraphDescription).setVisibility(View.GONE);
            } else {
                TextView description = (TextView) row.findViewById(R.id.openGraphDescription);
                description.setText(metadata.getSummary());
            }

            TextView site = (TextView) row.findViewById(R.id.openGraphSiteName);
            site.setText(metadata.getLanguage());
            // Tapping the card sends the metadata's getUid value to a browsable VIEW intent.
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View openPage) {
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setData(Uri.parse(metadata.getUid()));
                    startActivity(browserIntent);
                }
            });

            byte[] bytes = metadata.getThumbnail();
            if (bytes != null && bytes.length > 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                imageContainer.setImageBitmap(bmp);
                imageContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            byte[] iconBytes = metadata.getContent();
            if (iconBytes != null && iconBytes.length > 0) {
                Bitmap iconBmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                favicon.setImageBitmap(iconBmp);
                favicon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                favicon.setVisibility(View.VISIBLE);
            } else {
                favicon.setVisibility(View.GONE);
            }
            parentLayout.setVisibility(View.VISIBLE);
            // Animated cards grow from 0 to the preview image size over 100 ms; cards added from
            // stored previews while binding appear at full size.
            if (hasAnimation) {
                parentLayout.getLayoutParams().height = 0;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) getResources()
                        .getDimension(R.dimen.open_graph_image_size));
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    // The layout parameters are read once when the listener is built and then
                    // changed in place on each frame.
                    ViewGroup.LayoutParams layoutParams = parentLayout.getLayoutParams();

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        layoutParams.height = (Integer) animation.getAnimatedValue();
                        parentLayout.setLayoutParams(layoutParams);
                    }
                });
                valueAnimator.setDuration(100).start();
            }
        }
    }

    /**
     * Inserts an image row at urlPosition the same way addOpenGraphRow does. GIFs decode through
     * GifDrawable, and an IOException ends the method after logging; other images are sampled to
     * halfScreenWidth.
     */
    private void addUrlImageRow(Document metadata, LinearLayout urlImageLayout, int urlPosition,
                                boolean hasAnimation, boolean isGif) {

        urlImageLayout.setVisibility(View.VISIBLE);
        ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.row_url_image, null);
        row.setVisibility(View.VISIBLE);
        if (urlImageLayout.getChildCount() > urlPosition) {
            urlImageLayout.addView(row, urlPosition);
        } else {
            urlImageLayout.addView(row);
        }
        ImageView imageContainer = (ImageView) row.findViewById(R.id.urlImage);
        GifImageView gifImageView = (GifImageView) row.findViewById(R.id.gifImageView);
        int finalHeight;
        if (isGif) {
            try {
                GifDrawable gifFromBytes = new GifDrawable(metadata.getThumbnail());
                gifImageView.setImageDrawable(gifFromBytes);
                gifImageView.setVisibility(View.VISIBLE);
                applyImageSize(gifFromBytes.getIntrinsicWidth(), gifFromBytes.getIntrinsicHeight(), gifImageView);
                finalHeight = gifImageView.getLayoutParams().height;
            } catch (IOException e) {
                LOG3.error("Could not convert gif image to drawable.", e);
                return;
            }
        } else {
            Bitmap bmp = BitmapUtils.decodeSampledBytes(metadata.getThumbnail(), halfScreenWidth);
            int width = bmp.getWidth();
            int imgHeight = bmp.getHeight();
            imageContainer.setImageBitmap(bmp);
            imageContainer.setVisibility(View.VISIBLE);
            applyImageSize(width, imgHeight, imageContainer);
            finalHeight = imageContainer.getLayoutParams().height;
        }

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View openPage) {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse(metadata.getUid()));
                startActivity(browserIntent);
            }
        });
        if (hasAnimation) {
            // The animation target adds two borders to the image height, e.g. 270 + 2 × 2 = 274
            // with a 2-pixel border.
            int height = finalHeight + getResources().getDimensionPixelSize(R.dimen.open_graph_border) * 2;
            final View parentRow = row.findViewById(R.id.urlImageParent);
            parentRow.getLayoutParams().height = 0;
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                ViewGroup.LayoutParams layoutParams = parentRow.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    parentRow.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.setDuration(100).start();
        }
    }

    /**
     * Doubles the image size, then enlarges tiny images to 60 px on their shorter side
     * or shrinks large ones to fit halfScreenWidth.
     */
    private void applyImageSize(int width, int height, ImageView view) {

        int maxWidth = halfScreenWidth;
        int minimumSize = 60;
        int resizeWidth;
        int resizeHeight;
        // Tiny images: 20×10 gives 120×60, the shorter side raised to 60 and the longer one scaled
        // with it.
        if (width * 2 < minimumSize && height * 2 < minimumSize) {
            if (width * 2 > height * 2) {
                resizeWidth = (width * minimumSize) / height;
                resizeHeight = minimumSize;
            } else {
                resizeHeight = (height * minimumSize) / width;
                resizeWidth = minimumSize;
            }
        } else if (width * 2 > maxWidth && height * 2 > maxWidth) {
            // Both doubled sides over the limit: with halfScreenWidth 540, 1000×500 gives 540×270.
            if (width * 2 > height * 2) {
                resizeWidth = maxWidth;
                resizeHeight = (height * maxWidth) / width;
            } else {
                resizeHeight = maxWidth;
                resizeWidth = (width * maxWidth) / height;
            }
        } else {
            // Mixed: 100×400 gives 135×540 because only the doubled height exceeds the limit;
            // 100×100 simply doubles to 200×200.
            if (width * 2 <= maxWidth) {
                if (height * 2 > maxWidth) {
                    resizeWidth = (width * maxWidth) / height;
                    resizeHeight = maxWidth;
                } else {
                    resizeWidth = width * 2;
                    resizeHeight = height * 2;
                }
            } else {
                // Only the doubled width exceeds the limit: 400×100 gives 540×135.
                resizeWidth = maxWidth;
                resizeHeight = (height * maxWidth) / width;
            }
        }
        // Integer division can reach 0, e.g. 1×1000 gives 1 × 540 / 1000 = 0 for the width, which
        // becomes 1.
        if (resizeWidth <= 0) {
            resizeWidth = 1;
        }
        if (resizeHeight <= 0) {
            resizeHeight = 1;
        }
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = resizeWidth;
        param.height = resizeHeight;
        view.setLayoutParams(param);
    }

    private boolean canShowImage(String url, boolean isImage) {

        return getRegistrationService().isPreviewAllowed(settingFragment, url, isImage);
    }

    /**
     * The reply fields come from the message: getSummary is the sender JID and getTitle the
     * message id; a message with getReceiver set is referenced as a file with its name and type,
     * any other by its getSender text.
     */
    private void prepareReply(Conversation conversation, String threadInfo) {

        replyTarget = new Reply();
        replyTarget.setJid(conversation.getSummary());
        replyTarget.setName(threadInfo);
        replyTarget.setMessageId(conversation.getTitle());
        if (StringUtils.isNotEmpty(conversation.getReceiver())) {
            replyTarget.setFileId(conversation.getReceiver());
            replyTarget.setFileName(conversation.getStatus());
            replyTarget.setMimeType(conversation.getColor());
        } else {
            replyTarget.setBody(conversation.getSender());
        }
    }

    /**
     * Shows the stamp in the preview bar and remembers its id in imageUrl; tapping the preview
     * sends it after checkUseTime, with the stamp's own id as the key.
     */
    private void showStamp(final Stamp record, final StampImageAdapter.StampImageViewHolder holder) {

        clearReply();
        byte[] imageBytes = getNotificationService().getCachedStamp(record.getTalkJid());
        Bitmap bitmap = null;
        if (imageBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        imageUrl = record.getTalkJid();
        emojiIcon.setImageBitmap(bitmap);
        emojiIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                checkUseTime(record.getTalkJid(), new RestCallback() {
                    @Override
                    public void onComplete() {
                        sendStamp(record.getTalkJid(), holder);
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
        bottomContainer.setVisibility(View.VISIBLE);
    }

    private Spannable linkifyMentions(Context context, Spannable text, List<Person> members) {

        if (StringUtils.isEmpty(text)) {
            return null;
        }

        sortByLength(members);
        EMPTY_BUILDER.clear();
        EMPTY_BUILDER.append(text);
        Matcher m = StringUtils.MENTION_PATTERN.matcher(text);
        Matcher m2 = StringUtils.MENTION_START_PATTERN.matcher(text);

        while (m2.find()) {
            if (m.find(m2.end() - 1)) {
                int s = m.start();
                String word = text.subSequence(s + 1, m.end()).toString();
                if (StringUtils.isEmpty(word)) {
                    return null;
                }
                for (Person member : members) {
                    String matching = member.getAddress();
                    if (word.startsWith(matching)) {
                        EMPTY_BUILDER.setSpan(new MentionSpan2(this, member), s, s + member.getAddress().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        EMPTY_BUILDER.setSpan(new MentionSpan(context, R.style.MentionLabelStyle), s, s + member.getAddress().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
            }
        }

        return EMPTY_BUILDER;
    }


    private void addButtons(LinearLayout layoutButtons, CustomSpinner spinnerDropDownButton, String mimeType, String talkJid) {

        addButtons(layoutButtons, spinnerDropDownButton, mimeType, talkJid, null);
    }

    /**
     * Clears the layout first, so rebinding a recycled row does not stack buttons. Horizontal
     * buttons and the drop-down lay out horizontally, vertical buttons vertically; any other type
     * leaves the area empty.
     */
    private void addButtons(LinearLayout layoutButtons, CustomSpinner spinnerDropDownButton, String mimeType, String talkJid, String eventId) {

        layoutButtons.removeAllViews();

        List<ContactCard> cards = getSettingsService().findMemberRecords(talkJid, eventId);
        if (CollectionChecks.isEmpty(cards)) {
            return;
        }

        switch (MimeTypeUtils.MimeType.getByValue(mimeType)) {
            case TEXT_DROP_DOWN_BUTTON:
            case TEXT_BUTTON_HORIZONTAL:
                layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case TEXT_BUTTON_VERTICAL:
                layoutButtons.setOrientation(LinearLayout.VERTICAL);
                break;
            default:
                return;
        }

        switch (MimeTypeUtils.MimeType.getByValue(mimeType)) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_BUTTON_VERTICAL:
                inflateButtons(layoutButtons, cards, mimeType, talkJid);
                break;
            case TEXT_DROP_DOWN_BUTTON:
                addDropDownButton(layoutButtons, cards, talkJid, spinnerDropDownButton);
                break;
            default:
                break;
        }
    }

    /**
     * inflate with a parent attaches the row, so getChildAt(count) is the row just added; this
     * relies on addButtons having emptied the layout. An unknown MIME type throws
     * IllegalArgumentException.
     */
    private void inflateButtons(LinearLayout layoutButtons, List<ContactCard> cards, String mimeType, String talkJid) {

        int count = 0;
        for (ContactCard card : cards) {

            int rowRes;
            switch (MimeTypeUtils.MimeType.getByValue(mimeType)) {
                case TEXT_BUTTON_HORIZONTAL:
                    rowRes = R.layout.parts_message_button_horizontal;
                    break;
                case TEXT_BUTTON_VERTICAL:
                    rowRes = R.layout.parts_message_button_vertical;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid Mime-Type : " + mimeType);
            }

            getLayoutInflater().inflate(rowRes, layoutButtons);
            TextView textButton = (TextView) layoutButtons.getChildAt(count).findViewById(R.id.button);
            View background = layoutButtons.getChildAt(count).findViewById(R.id.buttonBackground);
            View buttonProgressBar = layoutButtons.getChildAt(count).findViewById(R.id.buttonProgressBar);

            // The card's getJobTitle value picks the style: DANGER red, INFO blue, SUCCESS green,
            // anything else grey.
            switch (MessageAction.Style.getByValue(card.getJobTitle())) {
                case DANGER:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_red));
                    textButton.setTextColor(getMainActivity().getColor(R.color.red_500));
                    break;
                case INFO:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_blue));
                    textButton.setTextColor(getMainActivity().getColor(R.color.light_blue_500));
                    break;
                case SUCCESS:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_green));
                    textButton.setTextColor(getMainActivity().getColor(R.color.teal_500));
                    break;
                default:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_gray));
                    textButton.setTextColor(getMainActivity().getColor(R.color.gray_500));
                    break;
            }
            textButton.setText(card.getDisplayName());

            MucMenuActionListener listener = new MucMenuActionListener(this, card, textButton, buttonProgressBar, layoutButtons, talkJid);
            // Each button gets its own MucMenuActionListener with the card, button, progress bar,
            // layout and talk JID.
            textButton.setOnClickListener(listener);
            count++;
        }
    }

    /**
     * The date-time sheet hands its selection to a PostbackSender built for this card.
     */
    void showSubmitDialog(ContactCard card) {

        DateTimePickerSheet dateTimePickerSheet = DateTimePickerSheet.newInstance(card);
        dateTimePickerSheet.setSelectionListener(new PostbackSender(this, card, dateTimePickerSheet));
        dateTimePickerSheet.show(getMainActivity().getSupportFragmentManager(), dateTimePickerSheet.getTag());
    }

    /**
     * Calendar and DatePicker share 0-based months, so month goes in unchanged; the time-zone
     * offset is taken for the picked date.
     */
    void showDatePicker(View view, ContactCard card) {

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {

                Calendar date = Calendar.getInstance();
                date.set(year, month, dayOfMonth);
                Params params = new Params();
                params.setDate(StringUtils.formatDateIso(date.getTime()));
                params.setTimezone(StringUtils.formatTimeZoneOffset(date.getTime()));
                sendDatetimeMessage(view, card, params);
            }
        };
        // The picker gets the mode from getCompany and the minimum, maximum and initial values
        // that toMessageButton stores in country, postal code and website.
        DatePickerFragment datePickerFragment = new DatePickerFragment(dateListener, card.getCompany(), card.getCountry(), card.getPostalCode(), card.getWebsite());
        datePickerFragment.show(getActivity().getSupportFragmentManager(), datePickerFragment.getTag());
    }


    /**
     * The Completable runs on an I/O thread, so the view is disabled through uiHandler; the
     * spinner is reset and the view enabled again after success and after failure, and failures
     * show the error text.
     */
    void sendPostback(final View view, final Spinner spinner, final ContactCard card, final String postbackInfo, final String value) {

        DisposableManager.add(Completable.fromAction(new Action() {

                    @Override
                    public void run() {

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                view.setClickable(false);
                            }
                        });
                        sendPostback(card.getDepartment(), card.getCity(), postbackInfo, value);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {

                    @Override
                    public void onComplete() {

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (spinner != null) {
                                    spinner.setSelection(0);
                                }
                                view.setClickable(true);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (spinner != null) {
                                    spinner.setSelection(0);
                                }
                                view.setClickable(true);
                            }
                        });
                        ToastUtils.showError(getMainActivity(), getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
                        LOG3.error("POSTBACK failure", e);
                    }
                })
        );
    }

    /**
     * The view is disabled through uiHandler because the action runs on an I/O thread; the
     * observer already runs on the main thread and enables it directly.
     */
    private void sendDatetimeMessage(final View view, final ContactCard card, final Params params) {

        DisposableManager.add(Completable.fromAction(new Action() {

                    @Override
                    public void run() {
                        uiHandler.post(() -> view.setClickable(false));
                        sendPostbackWithParams(card, params);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {

                    @Override
                    public void onComplete() {

                        view.setClickable(true);
                        ToastUtils.show(getContext(), R.string.toast_info_message_send_datetime_success);
                    }

                    @Override
                    public void onError(Throwable e) {

                        view.setClickable(true);
                        ToastUtils.showError(getContext(), R.string.toast_error_send_data);
                    }
                })
        );
    }

    /**
     * Uses the CustomSpinner listener that is called even when the selection does not change.
     */
    private void addDropDownButton(LinearLayout layoutButtons, List<ContactCard> cards, String talkJid, CustomSpinner spinnerDropDownButton) {

        SpinnerTextAdapter adapter = new SpinnerTextAdapter(getMainActivity(), R.layout.row_spinner, cards, getString(R.string.message_drop_down_button_place_holder));
        spinnerDropDownButton.setAdapter(adapter);
        spinnerDropDownButton.setFocusable(false);
        spinnerDropDownButton.setOnItemSelectedEvenIfUnchangedListener(new MenuItemSelectedListener(this, layoutButtons, talkJid));
        layoutButtons.addView(spinnerDropDownButton);
    }

    /**
     * These listener callbacks are required by the interfaces and change nothing on this screen.
     */
    @Override
    public void onMessageUpdated(String senderJid, String messageId) {

    }

    @Override
    public void onMessageUpdatedById(String messageId) {

    }

    @Override
    public void onMessageMarked(String senderJid) {

    }

    @Override
    public void onMessageRead(String senderJid) {

    }

    @Override
    public void onReadStateChanged(String senderJid) {

    }

    @Override
    public void onRoomRead(final String roomId) {

    }

    @Override
    public void onRoomReadersUpdated(String roomId, Set<String> memberJids) {

    }


    @Override
    public void onKeyboardShown() {

    }

    @Override
    protected boolean isHomeButtonEnabled() {
        return true;
    }

    /**
     * Old listeners are cleared because the carousel list belongs to a recycled row. The new
     * listener requests layout of the first and last children when both ends of the fully visible
     * range change.
     */
    private void setupCarousel(RecyclerView recyclerView, String messageId) {
        List<CarouselPanelRecord> urls = getSettingsService().findMessagesByRoomJid(messageId);
        recyclerView.setAdapter(new CarouselAdapter(urls));
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int firstPosition = -1;

            int lastPosition = -1;

            @Override
            public synchronized void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int count = recyclerView.getChildCount();
                int firstCompletelyVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
                int lastCompletelyVisiblePosition = lm.findLastCompletelyVisibleItemPosition();

                if (firstPosition != firstCompletelyVisiblePosition && lastPosition != lastCompletelyVisiblePosition) {
                    firstPosition = firstCompletelyVisiblePosition;
                    lastPosition = lastCompletelyVisiblePosition;
                    View firstChildView = lm.getChildAt(0);
                    firstChildView.requestLayout();
                    View lastChildView = lm.getChildAt(count - 1);
                    lastChildView.requestLayout();
                }

            }
        });
    }

    /**
     * Binds the panels of one carousel message; each panel's buttons are built by addButtons with
     * the panel id as event id.
     */
    public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {
        final MucFragment fragment = MucFragment.this;


        private List<CarouselPanelRecord> items;

        CarouselAdapter(List<CarouselPanelRecord> items) {
            this.items = items;
        }

        @Override
        public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.carousel_panel, parent, false);
            return new CarouselViewHolder(view);
        }

        /**
         * A missing title hides it and a missing image hides the image and its spinner; Picasso
         * scales the image down to 256×144 dp and center-crops it.
         */
        @Override
        public void onBindViewHolder(@NonNull MucFragment.CarouselAdapter.CarouselViewHolder holder, int position) {
            CarouselPanelRecord urlRecord = items.get(position);
            // Set title
            if (StringUtils.isNotEmpty(urlRecord.getTitle())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(urlRecord.getTitle());
            } else {
                holder.title.setVisibility(View.GONE);
            }

            // Set description
            if (StringUtils.isNotEmpty(urlRecord.getBody())) {
                holder.body.setText(urlRecord.getBody());
            }

            // Set image
            if (StringUtils.isNotEmpty(urlRecord.getImageUrl())) {
                holder.image.setVisibility(View.VISIBLE);
                Picasso.get().load(urlRecord.getImageUrl())
                        .resize(ScreenUtils.dpToPx(256), ScreenUtils.dpToPx(144)).onlyScaleDown()
                        .centerCrop().error(R.drawable.ic_broken_image)
                        .into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.imageProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.imageProgress.setVisibility(View.GONE);
                            }
                        });
            } else {
                holder.imageProgress.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
            }

            // Handle the content action
            CarouselAction content = getSettingsService().findRoomByJid(urlRecord.getPanelId());
            // A panel with an action record becomes clickable through ActionClickListener;
            // otherwise any listener left by a recycled holder is removed.
            if (content != null) {
                holder.panel.setOnClickListener(new ActionClickListener(this, content, holder, urlRecord));
            } else {
                holder.panel.setOnClickListener(null);
            }

            // Handle the buttons
            addButtons(holder.buttonArea, holder.spinner, urlRecord.getType(), urlRecord.getMessageId(), urlRecord.getPanelId());
        }


        /**
         * A null or empty list yields 0 panels.
         */
        @Override
        public int getItemCount() {
            return CollectionChecks.isNotEmpty(items) ? items.size() : 0;
        }


        class CarouselViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout panel;
            TextView title;
            TextView body;
            ImageView image;
            View imageProgress;
            View postbackProgress;
            LinearLayout buttonArea;
            CustomSpinner spinner;

            CarouselViewHolder(View v) {
                super(v);
                panel = v.findViewById(R.id.carouselPanel);
                title = v.findViewById(R.id.carouselTitle);
                body = v.findViewById(R.id.carouselBody);
                image = v.findViewById(R.id.carouselImage);
                imageProgress = v.findViewById(R.id.imageLoadingProgressBar);
                postbackProgress = v.findViewById(R.id.postbackProgressBar);
                buttonArea = v.findViewById(R.id.buttonArea);
                spinner = v.findViewById(R.id.spinner);
            }
        }

    }

    /**
     * Builds a postback from raw fields and replies to the jid from getRoom(). The
     * logged-in user must be known to the session manager, because its subject and preview are
     * read without a null check.
     */
    void sendPostback(String url, String token, String data, String messageId) {
        Postback postback = new Postback();
        postback.setUrl(url);
        postback.setToken(token);
        postback.setData(data);
        postback.setMessageId(messageId);
        postback.setUserJid(getLoginId());

        Message2 user = getSessionManager().findLocalUser(getLoginId());
        postback.setUserName(user.getSubject());
        postback.setUserKana(user.getPreview());
        postback.setReplyToJid(getRoom().getJid());

        getMessageService().sendPostback(postback);
    }


    /**
     * Same postback as sendPostback, but built from the card's fields with date or time params,
     * and replying to the login JID instead of the room.
     */
    void sendPostbackWithParams(ContactCard pattern, Params params) {
        Postback postback = new Postback();
        postback.setUrl(pattern.getDepartment());
        postback.setToken(pattern.getCity());
        postback.setData(pattern.getRegion());
        postback.setMessageId(pattern.getFirstName());
        postback.setUserJid(getLoginId());

        Message2 user = getSessionManager().findLocalUser(getLoginId());
        postback.setUserName(user.getSubject());
        postback.setUserKana(user.getPreview());
        postback.setReplyToJid(getLoginId());
        postback.setParams(params);

        getMessageService().sendPostback(postback);
    }

    /**
     * Copies CarouselAction fields into ContactCard slots. sendPostbackWithParams reads four of them
     * back: value through department, token through city, data through region and message id
     * through first name. Both mappings must change together.
     */
    ContactCard toMessageButton(CarouselAction content) {
        ContactCard messageButton = new ContactCard();
        messageButton.setLastName(content.getType());
        messageButton.setCompany(content.getMode());
        messageButton.setDepartment(content.getValue());
        messageButton.setCity(content.getToken());
        messageButton.setRegion(content.getData());
        messageButton.setFirstName(content.getMessageId());
        // Picker limits follow the same scheme: min, max and init go into country, postal code and
        // website, which the date pickers read, and mode into company, which dispatchMenuAction
        // switches on.
        messageButton.setCountry(content.getMin());
        messageButton.setPostalCode(content.getMax());
        messageButton.setWebsite(content.getInit());
        return messageButton;
    }

    /**
     * Passes the failed message's id, sender and preview to sendMessageToRoom and reloads the
     * list.
     */
    public void saveMessage(Conversation message) {
        getSettingsService().sendMessageToRoom(message.getTitle(), message.getSummary(), message.getPreview());
        reloadMessages();
    }

    /**
     * For the room's helpers in this package: a room goes through the checks below, a member's
     * profile opens directly.
     */
    static void openMucProfile(MucFragment fragment, String jid, TalkType talkType) {
        if (TalkType.MUC == talkType) {
            fragment.openMucProfile(jid, talkType);
        } else {
            fragment.getMainActivity().showFragment(EditProfileFragment.newInstance(jid, talkType), 1);
        }
    }

    /**
     * The room message service, for the room's helpers in this package.
     */
    MucMessageService getMucMessageService() {
        return getSettingsService();
    }

    /**
     * Editing needs rooms enabled on both the network and device side and canEditRoom; each
     * refusal shows a message and rebuilds the menu.
     */
    private void openMucProfile(String title, TalkType talkType) {
        try {
            getNetworkService().checkMucEnabled();
            getDeviceService().requireMucEnabled();
        } catch (MucNotEnabledException | MucDisabledException e) {
            ToastUtils.showError(getActivity(), R.string.message_room_not_enable);
            invalidateMenu();
            return;
        }

        if (canEditRoom()) {
            EditProfileFragment editRoomFragment = EditProfileFragment.newInstance(title, talkType);
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(editRoomFragment, 1);
        } else {
            ToastUtils.showError(getActivity(), R.string.message_room_edit_disable);
            invalidateMenu();
        }
    }

    /**
     * Longest address first; equal lengths keep their order because Collections.sort is stable.
     */
    private void sortByLength(List<Person> tempList) {
        Collections.sort(tempList, new Comparator<Person>() {
            @Override
            public int compare(Person lhs, Person rhs) {
                String first = lhs.getAddress();
                String next = rhs.getAddress();

                int f = first.length();
                int s = next.length();

                if (f == s) {
                    return 0;
                } else if (f > s) {
                    return -1;
                }

                return 1;
            }
        });
    }

    /**
     * Builds the reference dialog: the referenced message is taken from storage or fetched, then
     * shown as an image, a file link, a plain file name, or text with previews. The view is
     * returned at once and filled when the lookup completes.
     */
    public View showReferenceMessage(final String senderJid, final Credential reference) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_reference_message, null);

        final String certPem = reference.getIssuer();

        getAsyncQueue().submit(new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                Conversation message = getSettingsService().findMessage(senderJid, certPem);
                if (message == null) {
                    message = getSettingsService().fetchMessage(senderJid, certPem);
                }
                return message;
            }
        }).addResultListener(new ResultListener<Conversation>() {
            @Override
            public void onResult(final Conversation message) {
                // A starred message is reported as deleted and no dialog opens.
                if (message.isStarred()) {
                    ToastUtils.showError(getContext(), R.string.toast_error_message_deleted);
                } else {
                    final String senderId = reference.getCertPem();

                    final LinearLayout messageBody = (LinearLayout) dialogView.findViewById(R.id.messageBody);
                    final LinearLayout imageViewParent = (LinearLayout) dialogView.findViewById(R.id.imageViewParent);
                    final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);

                    final ImageView avatarIcon = (ImageView) dialogView.findViewById(R.id.avatarIcon);
                    TextView name = (TextView) dialogView.findViewById(R.id.rowMessageName);
                    TextView timestamp = (TextView) dialogView.findViewById(R.id.rowMessageTimestamp);

                    final RoundedImageView contentImage = (RoundedImageView) dialogView.findViewById(R.id.imageViewContent);
                    final TextView textView = (TextView) dialogView.findViewById(R.id.rowReferenceMessageText);
                    final LinearLayout openGraphParent = (LinearLayout) dialogView.findViewById(R.id.openGraphListParent);

                    Message2 sender = getSessionManager().findLocalUser(senderId);

                    // Set avatar.
                    int iconRes = R.drawable.ic_person;
                    if (sender != null) {
                        iconRes = getAvatarIconRes(sender.isStarred());
                    }
                    loadAvatar(senderId, avatarIcon, ProfileImage.Size.SMALL.getValue(), iconRes);

                    name.setText(reference.getKeyPem());
                    timestamp.setText(bannerHelper.format2(message.getCreatedAt()));
                    // An image reply is shown with the dialog theme
                    boolean showdialog = false;
                    if (StringUtils.isNotEmpty(message.getReceiver())) {
                        final String path = message.getStatus();
                        final String filePath = message.getReceiver();
                        final String mimeType = message.getColor();
                        if (fileSendingEnabled) {
                            if (CollectionUtils.isEmpty(allowedFileTypes)) {
                                allowedFileTypes = getNetworkService().getAllowedDomains();
                            }
                            MimeTypeUtils.MimeType type = MimeTypeUtils.getMimeTypeByExtension(path);

                            if (imageLoadEnabled &&
                                    (allowedFileTypes != null && allowedFileTypes.contains(mimeType))) {
                                messageBody.setVisibility(View.GONE);
                                imageViewParent.setVisibility(View.VISIBLE);
                                contentImage.setVisibility(View.VISIBLE);

                                progressBar.setVisibility(View.VISIBLE);
                                boolean loadImage = false;
                                // A stored download is drawn at once if the file still exists;
                                // otherwise the thumbnail is loaded.
                                String localPath = downloadPaths.get(filePath);
                                if (localPath != null) {
                                    String imgPath = Uri.parse(localPath).getPath();
                                    File imgFile = new File(imgPath);
                                    if (imgFile.exists()) {
                                        setImageFromPath(imageViewParent, contentImage, localPath);
                                        progressBar.setVisibility(View.GONE);
                                        contentImage.setVisibility(View.VISIBLE);
                                    } else {
                                        loadImage = true;
                                    }
                                } else {
                                    loadImage = true;
                                }
                                if (loadImage) {
                                    loadImageInto(message.getReceiver(), path, imageViewParent);
                                }
                                imageViewParent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        progressDialog.dismiss();
                                        openPreview(message.getReceiver(), message.getStatus(), message.getColor());
                                    }
                                });
                                showdialog = true;
                            } else if (allowedFileTypes != null && allowedFileTypes.contains(mimeType) ||
                                    MimeTypeUtils.MimeType.TEXT_PLAIN.equals(type) || MimeTypeUtils.MimeType.PDF.equals(type)
                                    || (MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(mimeType) && getDeviceService().isPresenceSyncEnabled())) {
                                textView.setText(Html.fromHtml("<a href=\"\">" + TextUtils.htmlEncode(path) + "</>"));
                                messageBody.setVisibility(View.VISIBLE);
                                imageViewParent.setVisibility(View.GONE);
                                messageBody.setOnClickListener(new ClickGuardListener() {
                                    @Override
                                    protected void onGuardedClick(View v) {
                                        progressDialog.dismiss();
                                        openPreview(message.getReceiver(), message.getStatus(), message.getColor());
                                    }
                                });
                            } else {
                                textView.setText(path);
                                messageBody.setVisibility(View.VISIBLE);
                                imageViewParent.setVisibility(View.GONE);
                            }
                        } else {
                            textView.setText(path);
                            messageBody.setVisibility(View.VISIBLE);
                            imageViewParent.setVisibility(View.GONE);
                        }
                    } else {
                        messageBody.setVisibility(View.VISIBLE);
                        imageViewParent.setVisibility(View.GONE);
                        String referTxt = message.getSender();
                        Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), referTxt, SMALL_SIZE);

                        if (settingFragment.isLinkPreviewEnabled() || settingFragment.isImagePreviewEnabled()) {
                            Set<String> replyUrls = getRegistrationService().extractUrls(spannable,
                                    settingFragment.getPattern());

                            int i = 0;
                            // i is the link's position, used to order preview rows; decisions
                            // already in htmlLoaded or gifFlags reuse the stored preview, and
                            // unknown URLs start a download.
                            for (String url : replyUrls) {
                                if (!htmlLoaded.containsKey(url)) {
                                    if (!gifFlags.containsKey(url)) {
                                        UUID id = UUID.randomUUID();
                                        loadUrlPreview(url, openGraphParent, i, id);
                                    } else if (gifFlags.get(url)) {
                                        Document gifNode;
                                        gifNode = getRegistrationService().findUrlPreview(url);
                                        boolean isGifImage = gifNode.getTitle().matches(".*image/gif.*");
                                        addUrlImageRow(gifNode, openGraphParent, i, false, isGifImage);
                                    }

                                } else if (htmlLoaded.get(url)) {
                                    Document node = getRegistrationService().findUrlPreview(url);
                                    addOpenGraphRow(node, openGraphParent, i, false);
                                }
                                i++;
                            }
                        }
                        // to support URL with Hyper Text
                        spannable = StringUtils.linkify(getContext(), spannable, textView);

                        // to provide Mentions functionality
                        if (mentionPattern != null) {
                            spannable = StringUtils.highlightPattern(spannable, mentionPattern);
                        }
                        textView.setText(spannable);

                        textView.setVisibility(View.VISIBLE);

                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        textView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                ClipboardHelper.copyTextToClipboard(textView.getText().toString(), getActivity());
                                ToastUtils.show(getContext(), R.string.toast_info_copied);
                                return true;
                            }
                        });
                    }

                    if (showdialog) {
                        progressDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                                .setView(dialogView).show();

                    } else {
                        progressDialog = new AlertDialog.Builder(getActivity())
                                .setView(dialogView).show();
                    }
                    progressDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.reply_dialog_background));
                }
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable throwable) {
                // Failures close a dialog that may already be open and report
                // NotFoundRestException as a deleted message.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (throwable instanceof NotFoundRestException) {
                    ToastUtils.showError(getContext(), R.string.toast_error_message_deleted);
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                }
                LOG3.error("Cannot show the original message.", throwable);
            }
        });
        return dialogView;
    }

    /**
     * Splits a geocoded address line into postal parts: each part found in the line is recorded
     * and removed from it, and each missing one counts in addressFiltered. When no sub-locality
     * was found and at most one part was missing, the rest without spaces becomes the
     * sub-locality.
     */
    private com.pelsatix.messenger.rest.json.Request.Address fillAddress(Address add,
            com.pelsatix.messenger.rest.json.Request.Address replace) {
        int addressFiltered = 0;
        // Three separator characters are stripped from the first address line before matching.
        String address = add.getAddressLine(0).replace("〒", "").replace("、", "").replace(",", "");
        // String.valueOf turns a null part into "null", so a null part counts as missing unless
        // the line contains that text.
        if (address.contains(String.valueOf(add.getCountryName()))) {
            replace.setCountry(add.getCountryName());
            address = address.replace(add.getCountryName(), "");
        } else {
            replace.setCountry(add.getCountryName());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getPostalCode()))) {
            replace.setPostalCode(add.getPostalCode());
            address = address.replace(add.getPostalCode(), "");
        } else {
            replace.setPostalCode(add.getPostalCode());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getAdminArea()))) {
            replace.setAdministrativeArea(add.getAdminArea());
            address = address.replace(add.getAdminArea(), "");
        } else {
            replace.setAdministrativeArea(add.getAdminArea());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getSubAdminArea()))) {
            replace.setSubAdministrativeArea(add.getSubAdminArea());
            address = address.replace(add.getSubAdminArea(), "");
        } else {
            replace.setSubAdministrativeArea(add.getSubAdminArea());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getLocality()))) {
            replace.setLocality(add.getLocality());
            address = address.replace(add.getLocality(), "");
        } else {
            replace.setLocality(add.getLocality());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getSubLocality()))) {
            replace.setSubLocality(add.getSubLocality());
            address = address.replace(add.getSubLocality(), "");
        }

        if (address.contains(String.valueOf(add.getThoroughfare()))) {
            replace.setThoroughfare(Normalizer.normalize(add.getThoroughfare(), Normalizer.Form.NFKD));
            address = address.replace(add.getThoroughfare(), "");
        } else {
            if (add.getThoroughfare() != null) {
                replace.setThoroughfare(Normalizer.normalize(add.getThoroughfare(), Normalizer.Form.NFKD));
            }
            addressFiltered++;
        }

        String sub = null;

        // Street number and premises are joined with U+2212 MINUS SIGN, e.g. "3" and "12" become
        // "3−12".
        if (add.getPremises() != null && add.getSubThoroughfare() != null) {
            sub = add.getSubThoroughfare() + "\u2212" + add.getPremises();
        } else if (add.getSubThoroughfare() != null) {
            sub = add.getSubThoroughfare();
        }
        if (address.contains(String.valueOf(sub))) {
            replace.setSubThoroughfare(Normalizer.normalize(sub, Normalizer.Form.NFKD));
            address = address.replace(sub, "");
        } else {
            if (sub != null) {
                replace.setSubThoroughfare(Normalizer.normalize(sub, Normalizer.Form.NFKD));
            }
            addressFiltered++;
        }
        if (address.contains(String.valueOf(add.getFeatureName()))) {
            address = address.replace(add.getFeatureName(), "");
        }
        if (replace.getSubLocality() == null && addressFiltered <= 1) {
            replace.setSubLocality(address.replaceAll(" ", ""));
        }
        return replace;
    }

    public void setLocation(Location location) {
        lastLocation2 = location;
    }

    /**
     * Binds the stored messages; setMessages swaps the list, and binding reads much of the
     * fragment's state, such as memberMap, the preview maps and the settings.
     */
    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        final MucFragment fragment = MucFragment.this;


        private List<Conversation> entries;

        public MessageAdapter() {
        }

        public void setMessages(List<Conversation> messages) {
            this.entries = messages;
            // notifyDataSetChanged redraws every row, since the old and new lists are not
            // compared.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Conversation message = entries.get(position);
            // Pinned messages use the system row layout; onCreateViewHolder receives this value
            // back as viewType.
            if (message.isPinned()) {
                return MessageViewItem.Type.SYSTEM_MESSAGE.getValue();
            }

            return MessageViewItem.Type.MESSAGE.getValue();
        }


        @Override
        public int getItemCount() {
            // A null list counts as empty, so the adapter can be attached before the first load.
            if (CollectionUtils.isEmpty(entries)) {
                return 0;
            }
            return entries.size();
        }

        public Conversation getItem2(int position) {
            return entries.get(position);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {

            // Tapping anywhere on a row closes the panels and the keyboard.
            holder.itemView.setOnClickListener(reloadClickListener);

            final Conversation entry = entries.get(position);
            final boolean isSystemMessage = entry.isPinned();
            // System and ordinary messages alike are parsed from getSender; ordinary ones also
            // look up their sender.
            final CharSequence content = getAppContainer().getUserSettings().parse(getActivity(), entry.getSender());
            final String talkId = entry.getSummary();
            RoomUser cooperator = null;
            final CharSequence displayText;

            if (isSystemMessage) {

                displayText = getAppContainer().getUserSettings().parse(getActivity(), entry.getSender());
                cooperator = null;

            } else {

                displayText = content;
                // An unknown sender triggers one member reload, e.g. for someone who joined after
                // the list was built; cooperator may still be null afterwards.
                cooperator = memberMap.get(talkId);
                if (cooperator == null) {
                    loadMembers2();
                    cooperator = memberMap.get(talkId);
                }
            }

            final LinearLayout imageParent = holder.imageViewParent;
            if (imageParent != null) {
                imageParent.setVisibility(View.GONE);
            }

            if (!isSystemMessage) {
                // The new-messages borderline appears above the message whose id matches
                // highlightedMessageId.
                if (highlightedMessageId != null && entry.getTitle().equals(highlightedMessageId)) {
                    holder.newMessagesBorderline.setVisibility(View.VISIBLE);
                } else {
                    holder.newMessagesBorderline.setVisibility(View.GONE);
                }
            }

            if (!isSystemMessage) {
                // Own messages sit on the right with the right avatar and a tap that shows a user
                // dialog; others sit on the left with a tap that opens a talk.
                if (entry.getSummary().equals(getLoginId())) {

                    holder.avatarIcon.setVisibility(View.GONE);
                    holder.avatarIconRight.setVisibility(View.VISIBLE);
                    holder.messageParent.setGravity(Gravity.END | Gravity.BOTTOM);

                    loadAvatar(entry.getSummary(), holder.avatarIconRight, ProfileImage.Size.SMALL.getValue(), cooperator != null ? getAvatarIconRes(cooperator.isActive()) : R.drawable.ic_person);
                    holder.avatarIconRight.setOnClickListener(new ShowUserDialogClick(MessageAdapter.this, entry));

                } else {

                    holder.avatarIcon.setVisibility(View.VISIBLE);
                    holder.avatarIconRight.setVisibility(View.GONE);
                    holder.messageParent.setGravity(Gravity.START | Gravity.BOTTOM);

                    loadAvatar(entry.getSummary(), holder.avatarIcon, ProfileImage.Size.SMALL.getValue(), cooperator != null ? getAvatarIconRes(cooperator.isActive()) : R.drawable.ic_person);
                    holder.avatarIcon.setOnClickListener(new OpenTalkClick(MessageAdapter.this, entry));
                }
            }

            if (holder.messageBody != null && !MimeType.TEXT_STAMP.getValue().equals(entry.getColor())) {
                holder.messageBody.setVisibility(View.VISIBLE);
                if (talkId.equals(getLoginId())) {
                    holder.messageBody.setBackgroundResource(R.drawable.message_view_myself);
                    holder.replyArea.setBackgroundResource(R.drawable.message_reply_view_myself);
                } else {
                    holder.messageBody.setBackgroundResource(R.drawable.message_view_other);
                    holder.replyArea.setBackgroundResource(R.drawable.message_reply_view_other);
                }

                final Credential ref = getSettingsService().findRoomMetadata(entry.getTitle());
                if (ref == null) {
                    holder.messageBody.setMinimumWidth(0);
                    holder.replyArea.setVisibility(View.GONE);

                } else {
                    holder.messageBody.setMinimumWidth(400);

                    holder.rowRefMessageText.setLines(3);

                    holder.replyArea.setVisibility(View.VISIBLE);
                    holder.rowRefMessageName.setText(ref.getRecordId());
                    if (StringUtils.hasText(ref.getSalt())) {
                        if (imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(ref.getAlgorithm())) {

                            loadImageInto(ref.getSalt(), ref.getIv(), holder.rowRefFileThumbnail);
                            holder.rowRefMessageText.setVisibility(View.GONE);
                            holder.rowRefFileThumbnail.setVisibility(View.VISIBLE);
                        } else {
                            holder.rowRefMessageText.setText(ref.getIv());
                            holder.rowRefMessageText.setVisibility(View.VISIBLE);
                            holder.rowRefFileThumbnail.setVisibility(View.GONE);
                        }
                    } else {
                        final String body = ref.getSecret();
                        Spannable result = EmoticonHelper.applyEmoticons(getActivity(), body, "xsmall");
                        if (mentionPattern != null) {
                            result = StringUtils.highlightPattern(result, mentionPattern);
                        }
                        holder.rowRefMessageText.setText(result);
                        holder.rowRefMessageText.setVisibility(View.VISIBLE);
                        holder.rowRefFileThumbnail.setVisibility(View.GONE);
                    }
                    if (holder.rowRefMessageText.getVisibility() == View.VISIBLE) {
                        // Fit the line count once the text has been laid out.
                        holder.rowRefMessageText.post(new Runnable() {
                            @Override
                            public void run() {
                                int line = holder.rowRefMessageText.getLineCount();
                                if (line > 0 && line < 3) {
                                    holder.rowRefMessageText.setLines(line);
                                } else {
                                    holder.rowRefMessageText.setLines(3);
                                }
                            }
                        });
                    }
                    holder.replyArea.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    KeyboardUtils.hideKeyboard(getActivity());
                                    if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                        return;
                                    }
                                    showReferenceMessage(room.getPath(), ref);
                                }
                            }, 300L);
                        }
                    });
                }
            }

            final LinearLayout openGraphListParent = holder.openGraphListParent;
            if (openGraphListParent != null) {
                openGraphListParent.removeAllViews();
                openGraphListParent.setVisibility(View.GONE);
            }

            final LinearLayout rowTranslationParent = holder.rowTranslationParent;
            if (rowTranslationParent != null && holder.rowTranslationButton != null) {
                rowTranslationParent.setVisibility(View.GONE);
                holder.translationProgressBar.setVisibility(View.GONE);
                holder.rowTranslationIndent.setVisibility(View.GONE);
                holder.rowTranslationButton.setVisibility(View.GONE);

            }

            final UUID messageUuid = UUID.randomUUID();
            holder.messageUuid = messageUuid; // save this uuid to the ViewHolder.

            final String receiver = entry.getReceiver();
            final String body = entry.getStatus();
            final boolean isLink ;
            final boolean isFile;

            final String mimeType = entry.getColor();
            final String payload = entry.getPayload();

            if (MimeType.TEXT_STAMP.getValue().equals(mimeType)) {

                holder.imageViewParent.setVisibility(View.VISIBLE);

                holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                holder.imageViewContent.setVisibility(View.GONE);
                holder.stampViewContent.setVisibility(View.GONE);
                holder.messageBody.setVisibility(View.GONE);

                if (entry.getSummary().equals(getLoginId())) {
                    holder.imageViewParent.setGravity(Gravity.END);
                } else {
                    holder.imageViewParent.setGravity(Gravity.START);
                }

                if (StringUtils.hasText(payload)) {
                    byte[] stamp = getNotificationService().getCachedStamp(payload);
                    if (stamp != null) {
                        Bitmap bms = BitmapFactory.decodeByteArray(stamp, 0, stamp.length);
                        holder.stampViewContent.setImageBitmap(bms);
                        ViewGroup.LayoutParams params = holder.imageViewParent.getLayoutParams();

                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        holder.stampViewContent.setLayoutParams(params);

                        holder.stampViewContent.setVisibility(View.VISIBLE);
                        holder.rowSucMessageMyselfProgressBar.setVisibility(View.GONE);

                    } else {
                        loadStamp(payload, holder.imageViewParent);
                    }

                } else {
                    // Emoji stamp
                    int id = Emoticons.getResourceId(displayText.toString());
                    holder.stampViewContent.setImageResource(id);

                    ViewGroup.LayoutParams params = holder.imageViewParent.getLayoutParams();
                    params.height = params.width = getActivity().getResources()
                            .getDimensionPixelSize(R.dimen.emoticon_stamp_size);
                    holder.stampViewContent.setLayoutParams(params);

                    holder.stampViewContent.setVisibility(View.VISIBLE);
                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.GONE);
                }

                isLink = false;
                isFile = false;

            } else if (StringUtils.hasText(receiver) && StringUtils.hasText(body)) {

                final CharSequence bodyOrNull;

                if (fileSendingEnabled) {

                    if (CollectionUtils.isEmpty(allowedFileTypes)) {
                        allowedFileTypes = getNetworkService().getAllowedDomains();
                    }

                    MimeType type = MimeTypeUtils.getMimeTypeByExtension(body);

                    if (imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(mimeType)) {

                        // The allowed image files are shown as a thumbnail.
                        holder.imageViewParent.setVisibility(View.VISIBLE);

                        holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                        holder.imageViewContent.setVisibility(View.GONE);
                        holder.stampViewContent.setVisibility(View.GONE);
                        holder.messageBody.setVisibility(View.GONE);

                        if (entry.getSummary().equals(getLoginId())) {
                            holder.imageViewParent.setGravity(Gravity.END);
                        } else {
                            holder.imageViewParent.setGravity(Gravity.START);
                        }

                        boolean isLoadedFile = true;
                        String downloadedPath = downloadPaths.get(receiver);
                        if (downloadedPath != null) {
                            downloadedPath = Uri.parse(downloadedPath).getPath();
                            File dlFile = new File(downloadedPath);
                            if (dlFile.exists()) {
                                // The file is downloaded already, set as local file.
                                setImageFromPath(holder.imageViewParent, holder.imageViewContent, downloadPaths.get(receiver));
                                holder.imageViewParent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                holder.imageViewContent.setVisibility(View.VISIBLE);
                                isLoadedFile = false;
                            }
                        }
                        if (isLoadedFile) {
                            loadImageInto(receiver, body, holder.imageViewParent);
                        }

                        bodyOrNull = displayText;
                        isLink = false;
                        isFile = true;

                    } else if (allowedFileTypes != null && allowedFileTypes.contains(mimeType)
                            || MimeType.TEXT_PLAIN.equals(type)
                            || MimeType.PDF.equals(type)
                            || MimeType.VIDEO_MP4.getValue().equals(mimeType) && getDeviceService().isPresenceSyncEnabled()) {

                        // May be PDF, etc.. other files
                        bodyOrNull = Html.fromHtml("<a href=\"\">" + TextUtils.htmlEncode(body) + "</>");
                        isLink = true;
                        isFile = false;

                    } else {

                        // Show as plain file path. Can not open it.
                        bodyOrNull = body;
                        isLink = false;
                        isFile = false;
                    }

                } else {
                    bodyOrNull = body;
                    isLink = false;
                    isFile = false;
                }

                if (mentionPattern != null && bodyOrNull != null) {
                    Spannable txt = StringUtils.highlightPattern(new SpannableStringBuilder().append(bodyOrNull), mentionPattern);
                    holder.rowMessageText.setText(txt);
                } else {
                    holder.rowMessageText.setText(bodyOrNull);
                }

            } else {

                isLink = false;
                isFile = false;

                // set emoticon stamp
                if (EmoticonHelper.isSingleEmoticon(displayText.toString())) {
                    if (entry.getSummary().equals(getLoginId())) {
                        holder.imageViewParent.setGravity(Gravity.END);
                    } else {
                        holder.imageViewParent.setGravity(Gravity.START);
                    }
                    holder.imageViewParent.setVisibility(View.VISIBLE);

                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                    holder.messageBody.setVisibility(View.GONE);
                    holder.imageViewContent.setVisibility(View.GONE);
                    holder.stampViewContent.setVisibility(View.GONE);

                } else if (isSystemMessage) {
                    holder.rowMessageText.setText(displayText);
                } else {
                    Spannable bodyElement = null;
                    if (MimeType.TEXT_PLAIN.getValue().equals(entry.getColor())) {
                        bodyElement = new SpannableStringBuilder().append(displayText);
                    } else {
                        bodyElement = EmoticonHelper.applyEmoticons(getActivity(), displayText, "medium");
                    }
                    if (settingFragment.isImagePreviewEnabled() || settingFragment.isLinkPreviewEnabled()) {
                        final Set<String> urls = getRegistrationService().extractUrls(bodyElement, settingFragment.getPattern());
                        int i = 0;

                        for (String url : urls) {
                            if (htmlLoaded.containsKey(url)) {
                                if (htmlLoaded.get(url)) {
                                    Document doc = getRegistrationService().findUrlPreview(url);
                                    addOpenGraphRow(doc, openGraphListParent, i, false);
                                }

                            } else if (gifFlags.containsKey(url)) {
                                if (gifFlags.get(url)) {
                                    Document doc = getRegistrationService().findUrlPreview(url);
                                    final boolean isAnimeGif =  doc.getTitle().matches(".*image/gif.*");
                                    addUrlImageRow(doc, openGraphListParent, i, false, isAnimeGif);
                                }
                            } else {
                                registerHolder(url, holder, i, messageUuid);
                            }
                            i++;
                        }
                    }

                    // Check if there are names to be linked to the member's profile
                    List<Person> persons = getSettingsService().findRoomMembers(entry.getTitle());
                    if (!CollectionUtils.isEmpty(persons)) {
                        bodyElement = linkifyMentions(getContext(), bodyElement, persons);
                    }

                    final Spannable spannableString =
                            StringUtils.linkify(getContext(), bodyElement, holder.rowMessageText);

                    if (mentionPattern != null) {
                        Spannable result = StringUtils.highlightPattern(spannableString, mentionPattern);
                        holder.rowMessageText.setText(result);
                    } else {
                        holder.rowMessageText.setText(spannableString);
                    }
                    holder.rowMessageText.setMovementMethod(LinkMovementMethod.getInstance());

                    // Offer a translation only for others' messages in a detected language other than the user's.
                    if (rowTranslationParent != null && holder.rowTranslationButton != null) {
                        // A translation is offered only for others' messages, with a non-null
                        // getIcon() that differs from languageCode and is not "undetectable", and
                        // only while translation is enabled (isMentionSupported) and usable.
                        if (entry.getSummary().equals(getLoginId())
                                || entry.getIcon() == null
                                || !isMentionSupported
                                || !translationUsable
                                || languageCode.equals(entry.getIcon())
                                || entry.getIcon().equals("undetectable")) {
                            // nothing to do
                        } else {
                            final String url = entry.getUrl();
                            if (url != null) {
                                // has already translated
                                rowTranslationParent.setVisibility(View.VISIBLE);
                                holder.rowTranslationIndent.setVisibility(View.VISIBLE);

                                Spannable translatedSpanString;
                                if (MimeType.TEXT_PLAIN.getValue().equals(entry.getColor())) {
                                    translatedSpanString = new SpannableStringBuilder().append(url);
                                } else {
                                    translatedSpanString = EmoticonHelper.applyEmoticons(getActivity(), url, "medium");
                                }
                                holder.rowTranslationText.setText(translatedSpanString);
                                holder.rowTranslationText.setVisibility(View.VISIBLE);

                            } else {

                                holder.rowTranslationButton.setVisibility(View.VISIBLE);

                                holder.rowTranslationButton.setOnClickListener(new TranslateClick(MessageAdapter.this, holder, entry));
                            }
                        }
                    }
                }
            }

            // -- Common

            final Date date = entry.getCreatedAt();
            final String timestampStr = bannerHelper.format2(date);
            holder.rowMessageTimestamp.setText(timestampStr);

            final SendStatus status = SendStatus.toSendStatus(entry.getUnreadCount());
            if (cooperator != null && holder.rowMessageName != null) {
                if (entry.getSummary().equals(getLoginId())) {
                    holder.rowMessageName.setVisibility(View.GONE);
                    holder.rowMessageInfo.setGravity(Gravity.END);
                } else {
                    holder.rowMessageName.setVisibility(View.VISIBLE);
                    holder.rowMessageName.setText(cooperator.getEmail());
                    holder.rowMessageInfo.setGravity(Gravity.START);
                }
            }

            if (holder.rowSucMessageMyselfProgressBar != null) {
                if (SendStatus.SENDING == status) {
                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.GONE);
                }
            }

            if (holder.rowResendIcon != null) {
                if (SendStatus.FAILED == status) {
                    holder.rowResendIcon.setVisibility(View.VISIBLE);
                    holder.rowResendIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.rowResendIcon.setTag(R.id.TAG_KEY_RESEND_MESSAGE, entry);
                            getActivity().openContextMenu(holder.rowResendIcon);
                        }
                    });
                } else {
                    holder.rowResendIcon.setVisibility(View.GONE);
                }

                if (SendStatus.SUCCEEDED == status) {
                    holder.rowMessageText.setLongClickable(true);
                    holder.imageViewContent.setLongClickable(true);
                    holder.stampViewContent.setLongClickable(true);
                } else {
                    holder.rowMessageText.setLongClickable(false);
                    holder.imageViewContent.setLongClickable(false);
                    holder.stampViewContent.setLongClickable(false);
                }
            }

            if (holder.rowMessageTimestamp != null) {
                if (SendStatus.SUCCEEDED == status) {
                    holder.rowMessageTimestamp.setVisibility(View.VISIBLE);
                } else {
                    holder.rowMessageTimestamp.setVisibility(View.GONE);
                }
            }

            if (holder.rowTagIcon != null && holder.rowTaggedIcon != null) {
                MimeType mime = MimeType.getByValue(entry.getColor());
                switch (mime) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_CAROUSEL:
                    case TEXT_DROP_DOWN_BUTTON:
                    case TEXT_STAMP:
                        holder.rowTagIcon.setVisibility(View.GONE);
                        holder.rowTaggedIcon.setVisibility(View.GONE);
                        break;
                    default:
                        final List roomMembers =
                                getCacheService().getTaggedMessageList(entry.getTitle());
                        if (roomMembers.size() != 0) {
                            holder.rowTagIcon.setVisibility(View.GONE);
                            holder.rowTaggedIcon.setVisibility(View.VISIBLE);
                            holder.rowTaggedIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMembers(entry.getTitle(), roomMembers);
                                }
                            });
                        } else {
                            holder.rowTaggedIcon.setVisibility(View.GONE);
                            holder.rowTagIcon.setVisibility(View.VISIBLE);
                            holder.rowTagIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMembers(entry.getTitle(), roomMembers);
                                }
                            });
                        }
                        break;
                }
            }

            if (!isSystemMessage) {

                // Add OnClickListener to open a file detail.
                if (isFile) {
                    holder.imageViewContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openPreview(receiver, body, mimeType);
                        }
                    });
                    holder.imageViewContent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                } else {
                    if (isLink) {
                        holder.rowMessageText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPreview(receiver, body, mimeType);
                            }
                        });
                    }
                    holder.rowMessageText.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                    holder.replyArea.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                    holder.stampViewContent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                }

                // Add buttons for BUTTON message
                final ViewGroup.LayoutParams layoutParam = holder.messageBody.getLayoutParams();
                MimeType mime = MimeType.getByValue(entry.getColor());
                switch (mime) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_DROP_DOWN_BUTTON:
                        layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.messageBody.setLayoutParams(layoutParam);
                        holder.buttonArea.setVisibility(View.VISIBLE);
                        addButtons(holder.buttonArea, holder.spinner, entry.getColor(), entry.getTitle());
                        break;
                    default:
                        layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.messageBody.setLayoutParams(layoutParam);
                        holder.buttonArea.setVisibility(View.GONE);
                        break;
                }

                // Add carousel for CAROUSEL message
                switch (mime) {
                    case TEXT_CAROUSEL:
                        setupCarousel(holder.carouselArea, entry.getTitle());
                        holder.carouselArea.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.carouselArea.setVisibility(View.GONE);
                        holder.carouselArea.setAdapter(null);
                        break;
                }

                if (SendStatus.SUCCEEDED == status) {
                    registerForContextMenu(holder.rowMessageText);
                    registerForContextMenu(holder.replyArea);
                    registerForContextMenu(holder.rowTranslationText);
                    registerForContextMenu(holder.imageViewContent);
                    registerForContextMenu(holder.stampViewContent);
                }

                registerForContextMenu(holder.rowResendIcon);
            }
        }


        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            int layoutId;
            if (viewType == MessageViewItem.Type.SYSTEM_MESSAGE.getValue()) {
                layoutId = R.layout.row_message_system;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_system, parent, false);
            } else {
                layoutId = R.layout.row_message;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false);
            }

            return new MessageViewHolder(view, layoutId);
        }


        public class MessageViewHolder extends RecyclerView.ViewHolder {
            public TextView rowMessageText;

            public ConstraintLayout replyArea;
            public TextView rowRefMessageName;
            public TextView rowRefMessageText;
            public RoundedImageView rowRefFileThumbnail;

            public LinearLayout rowTranslationParent;
            public TextView rowTranslationText;
            public TextView rowTranslationButton;
            public ProgressBar translationProgressBar;
            public  LinearLayout rowTranslationIndent;

            public TextView rowMessageTimestamp;
            public TextView rowMessageName;
            public ImageView rowTagIcon;
            public ImageView rowTaggedIcon;
            public ImageView rowResendIcon;
            public ImageView avatarIcon;
            public ImageView avatarIconRight;

            public ProgressBar rowSucMessageMyselfProgressBar;

            public RoundedImageView imageViewContent;
            public ImageView stampViewContent;

            public LinearLayout imageViewParent;
            public LinearLayout messageParent;
            public LinearLayout messageBody;

            public LinearLayout openGraphListParent;

            public ConstraintLayout messageLayout;
            public LinearLayout rowMessageInfo;
            public LinearLayout buttonArea;
            public CustomSpinner spinner;
            public RecyclerView carouselArea;
            public UUID messageUuid;

            public View newMessagesBorderline;

            public MessageViewHolder(View itemView, int viewType) {
                super(itemView);

                switch (viewType) {
                    case R.layout.row_message:

                        newMessagesBorderline = itemView.findViewById(R.id.new_messages_borderline);

                        imageViewParent = itemView.findViewById(R.id.imageViewParent);
                        messageParent = itemView.findViewById(R.id.messageParent);
                        messageBody = itemView.findViewById(R.id.messageBody);
                        rowMessageText = itemView.findViewById(R.id.rowMessageText);

                        replyArea = itemView.findViewById(R.id.replyArea);
                        rowRefMessageName = itemView.findViewById(R.id.rowRefMessageName);
                        rowRefMessageText = itemView.findViewById(R.id.rowRefMessageText);
                        rowRefFileThumbnail = itemView.findViewById(R.id.rowRefFileThumbnail);

                        rowTranslationParent = itemView.findViewById(R.id.rowTranslationParent);
                        rowTranslationButton = itemView.findViewById(R.id.rowTranslationButton);
                        translationProgressBar = itemView.findViewById(R.id.translationProgressBar);
                        rowTranslationIndent = itemView.findViewById(R.id.rowTranslationIndent);
                        rowTranslationText = itemView.findViewById(R.id.rowTranslationText);

                        rowMessageTimestamp = itemView.findViewById(R.id.rowMessageTimestamp);
                        rowMessageName = itemView.findViewById(R.id.rowMessageName);
                        rowTagIcon = itemView.findViewById(R.id.rowTagIcon);
                        rowTaggedIcon = itemView.findViewById(R.id.rowTaggedIcon);
                        rowSucMessageMyselfProgressBar = itemView.findViewById(R.id.rowSucMessageMyselfProgressBar);
                        rowResendIcon = itemView.findViewById(R.id.rowResendIcon);
                        imageViewContent = itemView.findViewById(R.id.imageViewContent);
                        stampViewContent = itemView.findViewById(R.id.stampViewContent);
                        openGraphListParent = itemView.findViewById(R.id.openGraphListParent);
                        avatarIcon = itemView.findViewById(R.id.avatarIcon);
                        avatarIconRight = itemView.findViewById(R.id.avatarIconRight);
                        rowMessageInfo = itemView.findViewById(R.id.rowMessageInfo);
                        buttonArea = itemView.findViewById(R.id.buttonArea);
                        spinner = itemView.findViewById(R.id.spinner);
                        carouselArea = itemView.findViewById(R.id.carouselArea);
                        break;
                    case R.layout.row_message_system:
                        newMessagesBorderline = null;
                        imageViewParent = null;
                        messageParent = null;
                        messageBody = null;
                        rowMessageText = itemView.findViewById(R.id.rowMessageSystemMessage);

                        replyArea = null;
                        rowRefMessageName = null;
                        rowRefMessageText = null;
                        rowRefFileThumbnail = null;

                        rowTranslationParent = null;
                        rowTranslationButton = null;

                        rowMessageTimestamp = itemView.findViewById(R.id.rowMessageSystemTimestamp);
                        rowTagIcon = null;
                        rowTaggedIcon = null;
                        rowSucMessageMyselfProgressBar = null;
                        rowResendIcon = null;
                        rowMessageName = null;
                        openGraphListParent = null;
                        avatarIcon = null;
                        avatarIconRight = null;
                        buttonArea = null;
                        spinner = null;
                }

            }

        }
}
    private ConstraintLayout stampPanel;
    private TabLayout stampTabLayout;
    private TabLayoutMediator stampTabMediator;
    private StampAdapter stampAdapter;
    private ViewPager2 stampViewPager;
    private ConstraintLayout optionPanel;
    private TabLayout optionTabLayout;
    private String optionTabKey;
    private TabLayoutMediator optionTabMediator;
    private RelativeLayout noticeLayout;
    private TextView noticeText;
    private String anchorMessageId;
    private ThrottleGuard throttleGuard;
    private boolean loading;
    private boolean reloadPending;
    private boolean tabsInitialized = false;
    private HashMap<String, HashMap<UUID, LinearLayout>> previewViews = new HashMap<>();

    public class MentionAdapter extends ArrayAdapter<UserItem> implements Filterable {

        private List<UserItem> items;
        private MentionFilter filter;

        public MentionAdapter(Context context, int resource, List<UserItem> items) {
            super(context, resource, items);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
            filteredCandidates = new ArrayList<>(members.size());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new MentionFilter();
            }
            return filter;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_mention_user, viewGroup, false);
            }

            UserItem user = getItem(i);

            TextView mentionUserName = view.findViewById(R.id.mentionUserName);
            TextView mentionUserOrganization = view.findViewById(R.id.mentionUserOrganization);
            ImageView mentionUserPhoto = view.findViewById(R.id.mentionImage);
            TextView mentionRoomName = view.findViewById(R.id.mentionRoomName);

            String userId = user.getUserId();

            if (StringUtils.hasText(userId)) { // ユーザーの場合

                mentionUserName.setVisibility(View.VISIBLE);
                mentionRoomName.setVisibility(View.GONE);
                mentionUserOrganization.setVisibility(View.VISIBLE);

                loadAvatar(userId, mentionUserPhoto, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(user.isActive()));

                // 名前
                if (StringUtils.isBlank(user.getRoomId())) {
                    mentionUserName.setText(user.getName());
                } else {
                    mentionUserName.setText(user.getName() + " <" + user.getRoomId() + ">");
                }

                if (StringUtils.hasText(user.getAvatarUrl())) {
                    mentionUserOrganization.setText(user.getAvatarUrl());
                } else {
                    mentionUserOrganization.setText("非公開");
                }
            } else { // ルームの場合

                mentionUserName.setVisibility(View.GONE);
                mentionRoomName.setVisibility(View.VISIBLE);
                mentionUserOrganization.setVisibility(View.INVISIBLE);

                mentionRoomName.setText(user.getRoomType());
                mentionRoomName.setText(user.getRoomType() + " <all>");

                loadAvatar(user.getRoomName(), mentionUserPhoto, ProfileImage.Size.SMALL.getValue(), R.drawable.ic_row_room);
            }

            return view;
        }

        public HashSet<UserItem> getSelectedCandidates() {
            return memberSet;
        }

        @Override
        public UserItem getItem(int i) {
            return items.get(i);
        }

        public void setMentionEnabled(boolean flag) {
            fullscreenFlag = flag;
        }

        public class MentionFilter extends Filter {
            public int matchStart = 0;
            public int matchEnd = 0;

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                UserItem user = (UserItem) resultValue;
                return String.format("@%s ", StringUtils.hasText(user.getUserId()) ? user.getName() : user.getRoomType());
            }

            @Override
            protected FilterResults performFiltering(CharSequence sequence) {

                matchStart = 0;
                matchEnd = 0;

                FilterResults results = new FilterResults();

                if (CollectionUtils.isEmpty(members)) {
                    return results;
                }

                if (CollectionUtils.isEmpty(filteredCandidates) || dirtyFlag) {
                    dirtyFlag = false;
                    filteredCandidates.clear(); // サイズ0にするだけ
                    filteredCandidates.add(candidatesById.get(room.getPath()));

                    for (RoomUser member : members) {
                        // 自分を除く&JOINEDメンバー
                        if ((member.getScore() == MucStatus.JOINED.getValue()) && !getLoginId().equals(member.getName())) {
                            filteredCandidates.add(new UserItem(memberMap.get(member.getName())));
                        }
                    }
                }

                // Matches are collected into a new list here and copied into items, the list
                // handed to the ArrayAdapter in the constructor, on the UI thread in publishResults.
                List<UserItem> matches = new ArrayList<>();
                results.values = matches;

                if (!StringUtils.isEmpty(sequence)) {

                    if (CollectionUtils.isEmpty(filteredCandidates)) {
                        return results;
                    }

                    int pmLength = getCount2();

                    Matcher mentionStartMatcher = StringUtils.MENTION_START_PATTERN.matcher(sequence.toString());

                    boolean mentionFlag = false;
                    int mentionStart = 0;

                    // keep the position of the last mention start
                    while (mentionStartMatcher.find()) {
                        mentionStart = mentionStartMatcher.end() - 1;
                        mentionFlag = true;
                    }

                    if (!mentionFlag) {
                        return results;
                    }

                    Matcher matcher = StringUtils.MENTION_PATTERN.matcher(sequence.toString());
                    if (matcher.find(mentionStart)) {
                        // Matches starting at or after getCount2() produce no items. matchStart and
                        // matchEnd then stay 0.
                        if (matcher.start() < pmLength) {

                            matches.clear();
                            matchStart = matcher.start();
                            matchEnd = matcher.end();
                            String filterValue = sequence.subSequence(matcher.start() + 1, matcher.end()).toString().toLowerCase();

                            if (StringUtils.isEmpty(filterValue)) { // 何もない場合
                                // 全量入れる
                                matches.addAll(filteredCandidates);
                            } else {

                                for (int i = 0; i < filteredCandidates.size(); i++) {

                                    UserItem item = filteredCandidates.get(i);
                                    String roomType = item.getRoomType();
                                    if (StringUtils.hasText(roomType) && (roomType.startsWith(filterValue) || "all".startsWith(filterValue))) {
                                        matches.add(item);
                                    } else {
                                        String organization = item.getOrganization();
                                        String name = item.getName();
                                        String roomId = item.getRoomId();


                                        if (organization.startsWith(filterValue) || name.startsWith(filterValue) || roomId.startsWith(filterValue)) {
                                            matches.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                results.values = matches;
                results.count = matches.size();
                return results;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                if (results != null && results.values != null) {
                    items.clear();
                    items.addAll((List<UserItem>) results.values);
                }

                if (results != null && results.count > 0) {

                    notifyDataSetChanged();

                    if (getCount() > 4) {
                        messageInput.setDropDownHeight(600);// px
                    } else {
                        messageInput.setDropDownHeight(-2); // ViewGroup.LayoutParams.WRAP_CONTENT
                    }

                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    public class InviteeAdapter extends RecyclerView.Adapter<InviteeAdapter.RoomInvitationViewHolder> {

        private List<Pair<RecyclerViewItem.Type, Object>> entries;

        public InviteeAdapter(List<Pair<RecyclerViewItem.Type, Object>> entries) {
            this.entries = entries;
        }

        @Override
        public void onBindViewHolder(@NonNull RoomInvitationViewHolder holder, int position) {
            Pair<RecyclerViewItem.Type, Object> entry = entries.get(position);
            // Each entry's payload type must match its tag. USER carries a RoomUser, and DIVIDER
            // and DESCRIPTION carry a String. A mismatch throws ClassCastException here.
            switch (entry.first) {
                case ROOM:
                    // Show Room Info
                    loadMemberProfile(holder);
                    break;
                case USER:
                    RoomUser member = (RoomUser) entry.second;

                    loadAvatar(member.getName(), holder.gridImage, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(member.isActive()));

                    holder.gridImage.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                return;
                            }
                            View view = createProfileView(member.getName(), member.getEmail());
                            progressDialog = new AlertDialog.Builder(getActivity()).setView(view).show();
                            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    });

                    holder.gridText.setText(member.getEmail());
                    break;
                case DIVIDER:
                    String removedUsers = (String) entry.second;
                    holder.divider.setText(removedUsers);
                    break;
                case DESCRIPTION:
                    String description = (String) entry.second;
                    holder.description.setText(description);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return entries.get(position).first.getValue();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public @NonNull RoomInvitationViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            View view = null;
            switch (RecyclerViewItem.Type.toType(viewType)) {
                case ROOM:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_profile, parent, false);
                    break;
                case USER:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_user, parent, false);
                    break;
                case DESCRIPTION:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_description, parent, false);
                    break;
                case DIVIDER:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_divider, parent, false);
                    break;
            }
            return new RoomInvitationViewHolder(view);

        }

        public class RoomInvitationViewHolder extends RecyclerView.ViewHolder {

            public ImageView gridImage;
            public TextView gridText;
            public TextView divider;
            public TextView description;
            public ImageView avatar;
            public TextView title;
            public TextView comment;

            public RoomInvitationViewHolder(@NonNull View itemView) {
                super(itemView);
                gridImage = itemView.findViewById(R.id.gridImage);
                gridText = itemView.findViewById(R.id.gridText);
                divider = itemView.findViewById(R.id.divider);
                description = itemView.findViewById(R.id.description);
                avatar = itemView.findViewById(R.id.avatar);
                title = itemView.findViewById(R.id.title);
                comment = itemView.findViewById(R.id.comment);
            }
        }
    }
}
