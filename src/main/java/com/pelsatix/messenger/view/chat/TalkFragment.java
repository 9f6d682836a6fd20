/*
 * Shows one talk as a chat screen. Stored messages are loaded into a RecyclerView through the
 * inner MessageAdapter, and older pages are fetched when the top row comes into view. The list is
 * reloaded whenever a message, user or presence callback names this talk's jid. The input bar
 * sends trimmed text with mention and emoticon spans, stamps from a tabbed panel, picked images or
 * videos, and replies chosen by a left swipe or the context menu; the send, gallery, resend,
 * forward, reply-request and stamp-preview actions first pass through checkUseTime, whose callback
 * decides whether they go ahead. Bot menus, message buttons, drop-downs, carousel panels, date and
 * time pickers and the location flow end in postbacks filled from the login user, while listeners
 * live from onResume to onPause and server work runs on RxJava io threads or the app's async queue
 * with results applied on the main thread.
 */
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
import android.text.TextUtils;
import android.Manifest;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Profile3;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.NotificationUtil;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SafeTextWatcher;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.adapter.PagerAdapter;
import io.reactivex.Single;
import java.util.Locale;
import java.util.concurrent.Callable;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Display;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.service.EmoticonNotEnabledException;
import com.pelsatix.messenger.service.FileDisabledException;
import com.pelsatix.messenger.service.FileSendingNotAvailableException;
import com.pelsatix.messenger.service.MessageForbiddenWordException;
import com.pelsatix.messenger.service.MessageMaxLengthException;
import com.pelsatix.messenger.service.RoomMessagePage;
import com.pelsatix.messenger.service.BooleanHolder;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.activity.MainActivity;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import java.util.TimerTask;
import java.util.regex.Matcher;
import org.springframework.util.CollectionUtils;
import android.location.Address;
import android.location.Geocoder;
import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.rest.json.Response.Presence;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.PublishPresences;
import com.pelsatix.messenger.service.PushDisabledException;
import com.pelsatix.messenger.service.SucDisabledException;
import com.pelsatix.messenger.service.TalkSettingsNotExistException;
import com.pelsatix.messenger.util.CenteredImageSpan;
import com.pelsatix.messenger.view.Emoticons;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.map.MapFragment;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import androidx.appcompat.app.AlertDialog;
import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.PresenceResources;
import com.pelsatix.messenger.view.dialog.MessageDialog;
import com.pelsatix.messenger.view.custom.TimePickerFragment;
import com.pelsatix.messenger.view.custom.YearMonthPickerFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingDestinationFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingMessage;
import com.pelsatix.messenger.view.helper.AnimatorHelper;
import com.pelsatix.messenger.view.helper.SnackbarHelper;
import com.pelsatix.messenger.view.emoticon.EmoticonPagerAdapter;
import com.pelsatix.messenger.view.tag.message.TaggingFragment;
import java.util.Date;
import java.util.Set;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ProgressBar;
import android.widget.Spinner;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsatix.messenger.dao.Attachment;
import com.pelsatix.messenger.dao.Reminder;
import com.pelsatix.messenger.http.UploadLimitCountException;
import com.pelsatix.messenger.http.UploadLimitSizeException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Response.UseTimeMessage;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter;
import com.pelsatix.messenger.view.fragment.muc.MucDetailScreen;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;
import io.reactivex.observers.DisposableCompletableObserver;
import org.springframework.http.HttpStatus;
import android.animation.ValueAnimator;
import android.net.ConnectivityManager;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.helper.MessageFormatter;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import android.content.Context;
import android.widget.DatePicker;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.CarouselAction;
import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.dao.CarouselPanelRecord;
import com.pelsatix.messenger.view.adapter.SpinnerTextAdapter;
import com.pelsatix.messenger.view.custom.DatePickerFragment;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;
import com.pelsatix.messenger.view.fragment.profile.EditProfileFragment;
import java.util.Calendar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.view.fragment.muc.MessageViewItem;
import com.pelsatix.messenger.view.helper.ScreenUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import java.text.Normalizer;
import android.view.Gravity;
import com.pelsatix.messenger.view.ClickGuardAltListener;

public final class TalkFragment extends BaseFragment implements
        MessageService.MessageServiceListener,
        UserService.UserListener,
        KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        PresenceService.PresenceListener,
        MessageService.CountProvider,
        TalkMenuAdapter.MenuClickListener {

    private static final int MAX_PERCENT = 100;
    private static final long TIMER_DELAY_MILLIS = 300L;
    /**
     * Logger for the fragment and its inner callbacks. LOG10 further down is created the same way
     * for the same class and is used by the delete and reference-message paths.
     */
    static final TaggedLogger LOG = TaggedLogger.forClass(TalkFragment.class);
    private static final String EMPTY_STRING = "";
    private static final int MAX_INPUT_LINES = 10;
    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;

    private String exportFileName;
    private static final int INTERVAL_SECONDS = 60;


    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_SERVER_ERROR = 500;
    private static final String PACKAGE_KEY = "package";
    /**
     * Postback token for a location menu action. onMenuClick copies it from the menu item's
     * getCountry() value, and sendLocationPostback puts it into the postback once a location has
     * been sent back to this fragment.
     */
    String locationAddress;

    private static final String FETCH_LATEST_MESSAGES = "fetchLatestMessages";

    /**
     * The activity's base layout, found in onCreateView. The fragment listens to it for keyboard
     * visibility from onResume until onPause, so it must be set before the first resume.
     */
    private KeyboardEventLinearLayout keyboardLayout;

    private static final int REFRESH_INTERVAL_SECONDS = 60;

    /**
     * Area shown while an older page of history is being fetched. The scroll listener shows it,
     * and both the success and the failure path of loadOlderMessages hide it again.
     */
    private View loadingView;
    /**
     * Played when the new-message notice is hidden; fadeAnimation below is played when it is
     * shown. Both are loaded in onCreateView from the activity's resources.
     */
    private Animation hideAnimation;
    private Animation fadeAnimation;
    private static final String TEMP_BITMAP_FILE_NAME = "temp.bitmap";


    /**
     * Argument key for the talk jid. newInstance writes it and onCreateOptionsMenu reads it back;
     * onCreateView reads the same key through the literal "talkJid", so the two spellings must
     * stay equal.
     */
    private static final String TALK_JID_KEY = "talkJid";

    private static final String TALK_NAME_ARGUMENT = "talkName";

    private static final String SIZE_MEDIUM = "medium";

    private static final String SIZE_SMALL2 = "small";

    private static final String SIZE_XSMALL = "xsmall";

    private static final String STRING_TRUE = "true";

    private static final String STRING_FALSE = "false";

    private static final String SEPARATOR_COLON = ":";

    /**
     * Loading area shown while loadInitialMessages waits for the latest page; both the success and
     * the failure callback hide it.
     */
    private View emptyView;

    /**
     * The normal input row. When the talk has menu pages it is hidden in favour of the menu pager,
     * and the close-menu button brings it back.
     */
    private LinearLayout attachmentMenu;

    private String sessionId;
    /**
     * Target language for translations. onResume reads it from settings and replaces "default"
     * with the device locale's language; the adapter offers a translation only for messages whose
     * detected language differs from it.
     */
    String language;

    /**
     * Launches the system document picker for images, or for images and videos when presence sync
     * is enabled. Like the other three launchers it is registered in onCreate, since the Activity
     * Result API needs registration before the fragment is started.
     */
    private ActivityResultLauncher<String[]> filePickerLauncher;

    /**
     * Asks for READ_EXTERNAL_STORAGE; requestPermission launches it for request code 10.
     */
    private ActivityResultLauncher<String> storagePermissionLauncher;

    /**
     * Asks for ACCESS_FINE_LOCATION; requestPermission launches it for request code 1.
     */
    private ActivityResultLauncher<String> locationPermissionLauncher;

    /**
     * Starts the resolution dialog carried by a ResolvableApiException when the device location
     * settings do not meet the high-accuracy request.
     */
    private ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher;

    /* package */ String draftMessage;
    /**
     * User record of this talk, filled by loadTalkUser on the async queue. Its subject is the name
     * matched against mentions in sendMessage and applySelfMention, and it stays null until that
     * load has finished.
     */
    private Message2 currentUser;

    /**
     * Download info fetched by downloadFile(). downloadFile(Uri) later writes it to the chosen
     * uri, so the first call has to finish before the second one runs.
     */
    private FileRestService.FileContent downloadTask;

    /**
     * Last location handed over through setLocation by the location callback; sendLocationPostback
     * reads its coordinates for the geocoder and the postback.
     */
    private Location lastLocation;

    /**
     * Static, so it is shared by all instances. newInstance sets it, the first loadProfile result
     * after that plays the feed-in animation on the action bar and clears it, and onDestroyView
     * clears it too.
     */
    private static boolean feedAnimationPending = false;


    /**
     * Root view of the current layout, set in onCreateView and dropped in onDestroyView.
     */
    private View anchorView;
    /**
     * Id of a message from the latest page that the adapter marks with the new-messages
     * borderline; while null no borderline is shown.
     */
    String highlightedMessageId;

    /**
     * Users picked for mentions in the current draft. The drop-down and applySelfMention add to
     * it; it is cleared after a successful send, or by sendMessage when the text no longer
     * mentions the talk user.
     */
    private HashSet<UserItem> expandedMessages;

    private SucMentionAutoCompleteTextView messageInput;
    /**
     * Static builder reused by applySelfMention and applyMentionSpans. Each call clears it and
     * returns this same object, so a Spannable a caller received is overwritten by the next call.
     */
    private static SpannableStringBuilder mentionBuilder = new SpannableStringBuilder();

    /**
     * Pager of the emoticon panel; its visibility is what isEmoticonPanelVisible reports.
     */
    private ViewPager2 emoticonPager;
    /**
     * Set on each bound row in onBindViewHolder, so a tap on a message closes the keyboard and
     * both bottom panels through resetInputPanels.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TalkFragment.this.resetInputPanels();
        }
    };

    private LocationCallback locationClient2;

    /**
     * Message whose view opened the context menu, read back from the view tag in
     * onCreateContextMenu and used by the reply, tag, delete and forward items.
     */
    private Conversation selectedMessage;
    /**
     * Failed message attached to a resend icon's tag. It is reset at the start of each
     * onCreateContextMenu so an earlier one is not reused for a different view.
     */
    private Conversation resendMessage;

    /**
     * Copy of getNetworkService().isPushEnabled() taken in updateFileButton. Together with
     * contactIds it decides whether an image file is shown inline instead of as a file name, in
     * rows, reply previews and the swipe icon position.
     */
    private boolean downloadEnabled = false;

    /**
     * Reply being composed. fillReplyFromMessage fills it, sendMessage sends it with the text, and
     * it is cleared after a successful send, by the cancel button or by clearReply.
     */
    private Reply replyTarget = null;
    /**
     * UserItem built from currentUser once loadTalkUser finishes; MentionFilter offers it as the
     * mention candidate.
     */
    private UserItem attachmentHelper;

    /**
     * Stamp panel views, bound in setupStampPanel only after stamp sets exist. Until then they are
     * null, which is why showStampPanel, hideStampPanel and isStampPanelVisible check for null.
     */
    private ConstraintLayout stampContainer;
    private TabLayout stampTabLayout;
    private TabLayout bottomTabs;
    private ViewPager2 bottomPager;

    /**
     * Preview settings loaded in onResume. The adapter and the reference dialog read from it
     * whether link or image previews are on and which url pattern to extract, and isPreviewAllowed
     * passes it on for each url.
     */
    private InlineMediaSettings settingFragment;

    /**
     * Coordinates of the last received location, passed to MapFragment.newInstance by
     * showLocationMap.
     */
    private double latitude;
    private double longitude;

    /**
     * Fused location client created in onCreateView; requestLocation returns at once while it is
     * null.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * High-accuracy request. requestLocation builds one for the settings check, and
     * startLocationUpdates replaces it with one that asks for an update every 500 ms.
     */
    private LocationRequest locationRequest;

    /**
     * Data field of the location postback, copied from the menu item's getWebsite() value in
     * onMenuClick.
     */
    String locationUrl;
    private Location lastKnownLocation;
    private Timer locationTimer;

    /**
     * Message id sent with the location postback; onMenuClick sets it to null before the location
     * flow starts.
     */
    String currentMediaId;
    /**
     * Clickable part of the custom action bar. loadProfile makes it visible whether or not the
     * profile loads, and a tap opens the profile dialog while connected.
     */
    private View customActionBarArea;

    /**
     * Jid of the shown talk, read from the arguments in onCreateView. The listener callbacks
     * compare it with the event's jid and ignore events for other talks.
     */
    private String talkJid;

    /**
     * Reply reference area above the input, shown by showReplyPreview and hidden whenever
     * replyTarget is cleared.
     */
    private ConstraintLayout inputLayout;
    /**
     * Area holding the stamp preview; showStamp shows it and clearPreview hides it.
     */
    private ConstraintLayout bottomLayout;
    /**
     * New-message notice area, which doubles as a scroll-down button. showLastMessage shows it,
     * and it is hidden when the list reaches the bottom or scrollToLatestMessage runs.
     */
    private RelativeLayout inputPanel;
    String draftMessage2;

    /**
     * Image of the previewed stamp; tapping it sends that stamp after the use-time check.
     */
    private ImageView previewImageView;

    private TextView replySenderText;
    private TextView replyMessageText;
    private TextView titleText;
    private TextView statusText;

    /**
     * Button that closes the talk menu and shows the input row again. showReplyPreview performs a
     * click on it, so a reply starts from the input row even when the menu was open.
     */
    private ImageButton attachButton;
    /**
     * Gallery button; updateFileButton shows it only when file sending is available and files are
     * enabled.
     */
    private ImageButton attachButton2;

    private ImageView attachIcon;
    /**
     * Thumbnail in the reply reference area, shown instead of the text when the replied message is
     * an inline image.
     */
    private ImageView closeIcon;

    /**
     * Toggles between the keyboard and a bottom panel; its icon shows the keyboard while a panel
     * is open and the emoticon otherwise.
     */
    private ImageButton emoticonButton;

    /**
     * Starts disabled; updateSendButton enables it only while the trimmed input is non-empty.
     */
    private CustomButton sendButton;

    private ThrottleGuard inputBar;

    /**
     * Half the display width in pixels, set in onViewCreated. It caps scaled image sizes and is
     * passed to the url preview loader; a 1080 pixel wide display gives 540.
     */
    private int halfScreenWidth;
    /**
     * Local uris of downloaded thumbnails, keyed by the id the download was made for. An empty
     * string is stored after a failed download, and a cached uri is reused only while its file
     * still exists.
     */
    private Map<String, String> downloadPaths = new HashMap<>();
    /**
     * Url to whether its html link preview may be shown. onResume seeds it from the
     * disabled-preview settings and each finished html fetch updates it; a key that is present
     * means binding reuses the stored preview instead of fetching.
     */
    private HashMap<String, Boolean> gifCache = new HashMap<>();
    /**
     * Url to whether its image or GIF preview may be shown, seeded in onResume from the
     * enabled-preview settings and updated after each image fetch.
     */
    private HashMap<String, Boolean> gifLoaded = new HashMap<>();
    /**
     * Holders waiting for the preview of a url, keyed by the uuid each holder got at bind time.
     * The fetch result is applied to them and the inner map is then emptied.
     */
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders
            = new HashMap<>();
    /**
     * For each url and holder uuid, the position of that url among the urls of its message; it
     * becomes the insertion index of the preview card.
     */
    private HashMap<String, HashMap<UUID, Integer>> previewPositions = new HashMap<>();
    /**
     * Layouts waiting for a url preview in the reference-message dialog, keyed by a random uuid
     * per request.
     */
    private HashMap<String, HashMap<UUID, LinearLayout>> layoutsByUrl = new HashMap<>();

    private RecyclerView messageList = null;
    /**
     * Adapter of the message list; loadMessages and loadMessages(int) replace its whole list.
     */
    private MessageAdapter messageAdapter = new MessageAdapter();

    /**
     * Set when the outgoing text mentions the talk user and passed to the storage send; it is
     * reset together with expandedMessages after a successful send.
     */
    private boolean hasMentions = false;
    /**
     * True while more history remains, computed as loaded count below total count; for example 50
     * loaded of 120 keeps it true. The scroll listener starts loadOlderMessages only while it is
     * true.
     */
    private boolean autoScroll = true;
    private boolean autoLoadEnabled = true;

    /**
     * Value of getTextLimit(). When an older-page fetch fails, loadOlderMessages asks storage for
     * this many more stored messages than are currently shown.
     */
    private int messageOffset;
    /**
     * Open-graph image size in pixels, passed with the favicon size and halfScreenWidth to
     * loadUrlPreview.
     */
    private int metadataOffset;

    private boolean downloadEnabledFlag = false;
    /**
     * Keyword pattern highlighted in message texts; null unless chat highlighting is enabled in
     * settings.
     */
    private Pattern highlightPattern;
    /**
     * Holds the urls whose holder metadata fetch is in flight.
     */
    private HashSet<String> pendingMessageIds = new HashSet<>();
    /**
     * Urls whose layout preview fetch is in flight; loadLayoutPreviews keeps its own set, so the
     * holder and layout paths each start their own fetch.
     */
    private HashSet<String> pendingLayoutUrls = new HashSet<>();
    /**
     * Guards loadOlderMessages so a single older page is fetched at a time; both result paths
     * clear it.
     */
    private boolean isLoadingHistory = false;
    /**
     * True until the first loadInitialMessages result or error arrives. While true, the paging
     * cursor is restored from and saved to viewPreference, no notice is shown for the newest
     * message, and the scroll listener does not page.
     */
    private boolean isAutoScrollEnabled = true;
    /**
     * Set by showLastMessage; after that, reaching the bottom of the list marks the talk read.
     */
    private boolean isLastPageReached = false;
    private boolean isInputEnabled = true;
    /**
     * Copy of isTypingEnabled() from onViewCreated; translation is offered only when it and
     * hasGroupOwner are both true.
     */
    private boolean canReply = false;
    /**
     * Copy of isTranslationEnabled() from onViewCreated, the second switch for offering
     * translations.
     */
    private boolean hasGroupOwner = false;
    /**
     * Whether stamp use history exists. When true, stamp tab 0 is the history tab and stamp set i
     * sits at tab i + 1.
     */
    private boolean hasStampHistory = false;
    private boolean isPanelOpened = false;

    /**
     * Mediator linking the stamp tabs to the stamp pager; setupStampPanel detaches the previous
     * one before attaching a new one.
     */
    private TabLayoutMediator mainTabListener;

    /**
     * Mediator for the bot menu tabs, created only when there are two or more menu pages and
     * detached in onDestroyView.
     */
    private TabLayoutMediator emojiTab;
    private TabLayoutMediator emoticonTabMediator;

    private boolean isMentionInserting = false;
    /**
     * True while addMention sets a span, and settable through MentionAdapter.setMentionEnabled.
     * The text watcher skips its mention cleanup while it is set, so placing a mention does not
     * delete it.
     */
    private boolean isAddingMention = false;
    /**
     * Whether the emoticon button opens the stamp panel instead of the emoticon panel. Restored
     * from preferences in onViewCreated, written back in onStop, set by showStampPanel and cleared
     * when no stamp set exists.
     */
    private boolean emoticonReady = false;
    /**
     * True while the message list is scrolled to the bottom, as kept by the scroll listener. New
     * arrivals then scroll into view and mark the talk read instead of raising the notice.
     */
    private boolean inputChanged;
    /**
     * Paging cursor into the stored history. loadMessages reads messages from it,
     * loadOlderMessages moves it one page back, and the first initial load saves it to
     * viewPreference.
     */
    private String currentCategory;
    /**
     * Mention spans found overlapping an edit in beforeTextChanged; afterTextChanged deletes their
     * remaining text and empties the list.
     */
    private List<MentionSpan> mentionSpans = new ArrayList<>();

    /**
     * Same AppPreferences object as preferences, assigned in onViewCreated; it supplies the user
     * name and domain for the delete check in the context menu.
     */
    private AppPreferences chatSession;

    /**
     * Back handling for this screen, enabled in onResume while visible and disabled in onPause.
     */
    private OnBackPressedCallback backPressedCallback;
    private StampAdapter stampAdapter;
    /**
     * Flag returned by isSyncing and set by setReadOnly. onResume sends the pending location
     * postback while it is true, and the completion listener resets it to false.
     */
    private boolean cancelled;

    /**
     * Copy of inputChanged taken when the input is touched, typed in or the emoticon button is
     * used. Opening a panel or hiding the keyboard scrolls to the newest message only when it is
     * true.
     */
    private boolean isKeyboardShown = false;

    /**
     * Open-graph favicon size in pixels, passed to loadUrlPreview.
     */
    private int mainTabPosition;
    /**
     * MIME types shown inline as images. When null or empty it is replaced by getAllowedDomains()
     * while binding rows or the reference dialog.
     */
    private List<String> contactIds;

    private ViewPreference cursorCache;
    /**
     * Id of the stamp in the preview area. A tap on a stamp with this id sends it; clearPreview
     * and a successful send reset it.
     */
    private String pendingStampId;
    /**
     * Texts of long-pressed TextViews keyed by view id, captured in onCreateContextMenu so the
     * copy items copy what was on screen.
     */
    private final SparseArray<String> viewTexts = new SparseArray<>();

    private final int minValue;
    private final int maxValue;
    /**
     * Created in the constructor without a looper argument, so it posts to the looper of the
     * constructing thread; used for delayed scrolls and for view updates from io-thread actions.
     */
    final Handler mainHandler;

    public TalkFragment() {
        minValue = 1;
        maxValue = 11;
        mainHandler = new Handler();
        isKeyboardShown = false;
        inputChanged = false;
    }

    /**
     * Handles the items added in onCreateContextMenu. Group 0 items act on selectedMessage or
     * resendMessage or copy captured text, and group 1 holds forwarding.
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
                    // The tag list is looked up by the message's getTitle() value, the same value
                    // used as message id for replies and read marks.
                    List<Category> products = getCacheService().getTaggedMessageList(selectedMessage.getTitle());
                    showSelectionList(selectedMessage.getTitle(), products);
                    return true;
                case R.id.rowMessageText:
                    // The copied text was stored in viewTexts by view id when the menu was
                    // created.
                    ClipboardHelper.copyTextToClipboard(viewTexts.get(R.id.rowMessageText), getContext());
                    return true;
                case R.id.rowTranslationText:
                    ClipboardHelper.copyTextToClipboard(viewTexts.get(R.id.rowTranslationText), getContext());
                    return true;
                case R.id.rowResendIcon:
                    // The resend and delete items both carry the resend icon's view id, so the
                    // menu title tells them apart.
                    String title = item.getTitle().toString();
                    if (title.equals(getResources().getText(R.string.menu_resend))) {
                        // Resending waits for the use-time check; on failure nothing is resent and
                        // checkUseTime reports the error itself.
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
                        // Delete removes the failed record locally and reloads the list without
                        // resending.
                        updateMessage(resendMessage);
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (item.getGroupId() == 1) {
            // Forwarding is checked with the literal jid "anyone" rather than this talk's jid; the
            // forward screen opens only on success.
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

        // Back first closes an open stamp or emoticon panel; otherwise it pops the back stack down
        // to the TalkListFragment entry, which stays because the flags are 0.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isStampPanelVisible() || isEmoticonPanelVisible()) {
                    resetInputPanels();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack(com.pelsatix.messenger.view.talklist.TalkListFragment.class.getName(), 0);
                }
            }
        };

        // Added with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // The picker returns a null uri when the user backs out, which ends the flow.
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                if (uri == null) {
                    return;
                }

                // MucDetailScreen.fromUri reads the picked file's details; a null result stops the
                // flow, and a size above the device limit stops it with a toast.
                MucDetailScreen.MemberHolder m = MucDetailScreen.fromUri(TalkFragment.this, uri);
                if (m == null) {
                    return;
                }
                // ファイル容量をチェック
                if (m.getSize() > getDeviceService().getMaxFileSizeBytes()) {
                    ToastUtils.show(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                    return;
                }
                // The file is sent from this ConfirmDialog's negative listener. The dialog is kept
                // in progressView, which the listener dismisses before checking the MIME type.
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
                            ToastUtils.show(getActivity(), R.string.toast_error_support_file);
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
                // Granted opens the picker directly; denied shows a dialog without a follow-up
                // action.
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
                        // Granted calls requestLocation again, which now passes the permission
                        // check; denied shows the dialog with the settings button.
                        if (isGranted) {
                            requestLocation();
                        } else {
                            showLocationPermissionDialog(true);
                        }
                    }
                });

        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // RESULT_OK means the settings were accepted, so updates start; any other
                        // result ends the location flow with a log line.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            startLocationUpdates();
                        } else {
                            LOG.info("Location information grant has been cancelled.");
                        }
                    }
                });
    }

    /**
     * Builds the menu for a long-pressed row view. A view tagged with a failed message gets resend
     * and delete; a view tagged with a delivered message gets forward, delete, tag and reply as
     * the checks below allow.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Cleared first so the tag of an earlier view is not reused when this view has none.
        resendMessage = null;

        boolean isOnline = getNetworkState() == NetworkStatus.State.SERVER_CONNECTED;

        // 文字列をコピーするためのTAG設定
        if (v instanceof TextView) {
            // A TextView's text is captured before any other check, keyed by its view id, for the
            // copy items.
            String text = ((TextView) v).getText().toString();
            viewTexts.put(v.getId(), text);
        }

        // Check if message needs to be resend.
        resendMessage = (Conversation) v.getTag(R.id.TAG_KEY_RESEND_MESSAGE);
        if (resendMessage != null) {

            // Show resend menu if the system is online.
            if (isOnline) {
                String title = (String) getResources().getText(R.string.menu_resend);
                // Resend needs the server, so without a connection only delete is offered for a
                // failed message.
                menu.add(0, v.getId(), 0, title);
            }

            // Show delete menu.
            String title = (String) getResources().getText(R.string.menu_delete);
            menu.add(0, v.getId(), 0, title);
            return;
        }

        // Only non-system rows carry this tag, set in onBindViewHolder; other views end here with
        // no items.
        selectedMessage = (Conversation) v.getTag(R.id.TAG_KEY_SELECTED_MESSAGE);
        if (selectedMessage == null) {
            return;
        }

        // Forwarding requires the chat policy, a server connection and a message that is not a
        // stamp.
        boolean isForwardingEnabled = getDeviceService().isChatPolicyEnabled();
        boolean isSticker = MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(selectedMessage.getColor());

        if (isForwardingEnabled && isOnline && !isSticker) {
            String title = (String) getResources().getText(R.string.menu_forwarding);
            menu.add(1, v.getId(), 0, title);
        }

        // Deleting is offered for the user's own messages while history sync is on and the server
        // is connected.
        if (getNetworkService().isHistorySyncEnabled() && isOnline) {
            boolean isDeleted = false;

            String username = "";
            try {
                username = getAppContainer().getRepository().getEncryptedValue(chatSession.getUsername());
            } catch (GeneralSecurityException e) {
            }
            // The own address is the decrypted user name, an @ sign and the domain, compared with
            // the message's getSummary(). If decryption fails the name stays empty and the
            // compared value is just "@" and the domain.
            String email = username + "@" + chatSession.getDomain();

            // System (pinned) and archived messages are left out of deletion.
            if (!selectedMessage.isPinned() && !selectedMessage.isArchived()) {
                String summary = selectedMessage.getSummary();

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

        // Tag and reply are offered for non-system messages while connected; interactive message
        // types and stamps get neither.
        if (isOnline && !selectedMessage.isPinned()) {
            MimeTypeUtils.MimeType mimeType = MimeTypeUtils.MimeType.getByValue(selectedMessage.getColor());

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

    /**
     * Rebuilds the options menu from scratch on each invalidateOptionsMenu, showing one item of
     * each on/off pair according to the talk's current settings.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Read from the arguments here and shadowing the talkJid field.
        String talkJid = getArguments().getString(TALK_JID_KEY);

        menu.clear();

        inflater.inflate(R.menu.suc, menu);

        ((MenuBuilder) menu).setOptionalIconsVisible(true);

        // Push on shows the item that turns it off, and push off shows the item that turns it on.
        if (isPushEnabled(talkJid)) {
            menu.findItem(R.id.menuPushOn).setVisible(false);
            menu.findItem(R.id.menuPushOff).setVisible(true);
        } else {
            menu.findItem(R.id.menuPushOn).setVisible(true);
            menu.findItem(R.id.menuPushOff).setVisible(false);
        }

        // The pin pair follows isTalkHidden and the show/hide pair follows isTalkPinned.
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

        // The reply-request item follows isMediaEnabled.
        if (isMediaEnabled()) {
            menu.findItem(R.id.menuReplyRequest).setVisible(true);
        } else {
            menu.findItem(R.id.menuReplyRequest).setVisible(false);
        }
    }

    String sendingMessage;

    private AppPreferences preferences;

    private TextView lastMessageView;

    private String draftText;

    private TabLayoutMediator stampTabMediator;

    private boolean isFocused = false;

    /**
     * Undoes onResume: clears the active talk, removes the listeners, disables back handling,
     * saves the input as the talk's draft and stops location updates.
     */
    @Override
    public void onPause() {
        super.onPause();
        getAppContainer().setActiveTalk(null);
        getSessionManager().removeListener(this);
        getStorageService().removeListener(this);
        keyboardLayout.removeListener(this);

        getFileService().removeListener(this);
        backPressedCallback.setEnabled(false);

        // The draft is saved as plain text, so emoticon and mention spans are rebuilt from it in
        // onResume.
        getChatService().saveDraft(talkJid, messageInput.getText().toString());
        stopLocationUpdates();
    }

    /**
     * Registers listeners and reloads profiles, stamps and messages each time the screen returns,
     * then restores the draft, preview settings and translation language.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAppContainer().setActiveTalk(talkJid);
        // Notifications for this talk are cleared since the talk is now on screen.
        NotificationUtil.cancelNotificationsFor(getMainActivity(), talkJid);

        // Back handling is enabled only when the fragment is visible.
        if (isVisible()) {
            backPressedCallback.setEnabled(true);
        }

        getSessionManager().addListener(this);
        getStorageService().addListener(this);
        keyboardLayout.addListener(this);

        getFileService().addListener(this);

        refreshProfiles();

        // Rebuilds the stamp tabs with the first tab selected.
        setupStampPanel(getView(), 0);

        loadInitialMessages();

        String draftMessage = getChatService().loadDraft(talkJid);
        if (StringUtils.isNotEmpty(draftMessage)) {
            // Emoticon spans are applied first, then applySelfMention marks a mention of the talk
            // user and adds the user to expandedMessages.
            Spannable draftSpannable = applySelfMention(EmoticonHelper.applyEmoticons(getActivity(), draftMessage, "small"));
            messageInput.setText(draftSpannable, TextView.BufferType.EDITABLE);
        }

        // Preview settings and both preview caches are reloaded so changed settings take effect on
        // the next bind.
        settingFragment = getRoomService().loadSettings();
        gifCache = getRegistrationService().getDisabledUrlPreviews(settingFragment);
        gifLoaded = getRegistrationService().getEnabledUrlPreviews(settingFragment);

        language = getSettingService().getTranslationLanguage();
        // "default" stands for the device language.
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
        }

        // A pending location postback (see setReadOnly) is sent on the async queue behind a
        // progress dialog. The completion listener hides the dialog and clears the flag after
        // success or failure.
        if (isSyncing()) {
            getMainActivity().showProgress(getText(R.string.dialog_progress_message_sending));
            getAsyncQueue()
                    .submitRunnable(new Runnable() {

                        @Override
                        public void run() {
                            sendLocationPostback();
                        }
                    })
                    .addResultListener(new ResultListener<Void>() {

                        @Override
                        public void onResult(Void result) {
                            ToastUtils.show(getContext(), R.string.toast_info_message_send_location_success);
                        }
                    })
                    .addFailureListener(new FailureListener() {

                        @Override
                        public void onFailure(Throwable throwable) {
                            ToastUtils.showError(
                                    getMainActivity(),
                                    getString(R.string.toast_error_send_data) + '\n' + throwable.getMessage());
                            LOG.error("POSTBACK failure", throwable);
                        }
                    })
                    .addCompletionListener(new CompletionListener() {

                        @Override
                        public void onComplete() {
                            getMainActivity().hideProgress();
                            setReadOnly(false);
                        }
                    });
        }
    }

    /**
     * Remembers whether the stamp panel was the last panel used, for the next visit.
     */
    @Override
    public void onStop() {
        super.onStop();
        preferences.setOpenStampTabFrag(emoticonReady);
        preferences.commit();
    }

    /**
     * Builds the layout and wires the input bar, the reply and stamp preview areas and the bot
     * menu. Fields set here are used by onViewCreated and onResume, which run after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Arguments written by newInstance; talkName becomes draftText, used as title and as the
        // notice prefix.
        talkJid = bundle.getString("talkJid");
        draftText = bundle.getString("talkName");

        View view = inflater.inflate(R.layout.fragment_suc, container, false);
        anchorView = view;
        keyboardLayout = getActivity().findViewById(R.id.layoutBase);
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        messageList = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short list next to the input bar.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);

        attachButton2 = view.findViewById(R.id.buttonSelectGallery);
        // Gallery: after the use-time check, storage permission is requested when missing,
        // otherwise the picker opens.
        attachButton2.setOnClickListener(new ClickGuardListener() {

            @Override
            public void onGuardedClick(View v) {
                final RestCallback callback = new RestCallback() {

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            confirmStoragePermission();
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
        // Tapping the notice jumps to the newest message and marks the talk read.
        inputPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToLatestMessage();
                refreshLastMessage();
            }
        });
        messageInput = view.findViewById(R.id.textViewInputSucMessage);
        // Left and right focus point back to the input itself.
        messageInput.setNextFocusLeftId(R.id.textViewInputSucMessage);
        messageInput.setNextFocusRightId(R.id.textViewInputSucMessage);
        // Touching the input closes both panels; returning false lets the input handle the touch
        // as usual.
        messageInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isKeyboardShown = inputChanged;
                hideStampPanel();
                hideEmoticonPanel();
                return false;
            }
        });

        // Keeps the send button in step with the text and removes a mention as a whole when an
        // edit touches it. With "@abc hi" and a span over 0..4, deleting index 3 records the span,
        // the span shrinks to 0..3, and afterTextChanged deletes "@ab", leaving " hi".
        messageInput.addTextChangedListener(new SafeTextWatcher() {

            @Override
            protected void onTextChangedDistinct(CharSequence s, int start, int before, int count) {
                isKeyboardShown = inputChanged;
                updateSendButton(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable editable = messageInput.getEditableText();
                // While a mention is being placed the edit belongs to the mention and the list is
                // left untouched.
                if (!isMentionInserting && !isAddingMention) {
                    // Mentions touched by the edit are removed as a whole
                    for (MentionSpan mentionSpan : mentionSpans) {
                        int spanStart = editable.getSpanStart(mentionSpan);
                        int spanEnd = editable.getSpanEnd(mentionSpan);
                        // A span that shrank to nothing has no text left to delete; it is still
                        // dropped from the list below.
                        if (spanStart != spanEnd) {
                            editable.removeSpan(mentionSpan);
                            editable.delete(spanStart, spanEnd);
                        }
                    }
                    mentionSpans.clear();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!(isMentionInserting || isAddingMention)) {
                    // Only removals and replacements (count above 0) can cut into a mention.
                    if (count > 0) {
                        int end = start + count;
                        Editable editable = messageInput.getEditableText();
                        MentionSpan[] mentionSpanFromText = editable.getSpans(start, end, MentionSpan.class);
                        // Remember the mentions overlapping the replaced range
                        for (MentionSpan mentionSpan : mentionSpanFromText) {
                            int spanStart = editable.getSpanStart(mentionSpan);
                            int spanEnd = editable.getSpanEnd(mentionSpan);
                            // A span no longer attached reports -1; the scan stops there.
                            if (spanStart < 0 || spanEnd < 0) {
                                return;
                            }
                            // Overlap test: a span over 3..8 and a replaced range 5..6 overlap
                            // because 3 < 6 and 8 > 5.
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
        // Cancelling the reply hides the reference area and drops replyTarget, the same steps as
        // clearReply.
        replyCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputLayout.setVisibility(View.GONE);
                replyMessageText.setText("");
                replySenderText.setText("");
                replyTarget = null;
            }
        });
        bottomLayout = view.findViewById(R.id.stampPreviewArea);
        previewImageView = view.findViewById(R.id.stampPreview);
        ImageButton previewCancel = view.findViewById(R.id.buttonStampCancel);
        // Cancelling the stamp preview clears the image, its click listener and pendingStampId.
        previewCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPreview();
            }
        });
        // The root view is made focusable and takes focus.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        sendButton = view.findViewById(R.id.buttonSendSucMessage);
        sendButton.setEnabled(false);
        // The send button is disabled at once so a second tap cannot send twice while the use-time
        // check runs. On error the text decides its state again; on success sendMessage clears the
        // input, which disables it through the text watcher.
        sendButton.setOnClickListener(new ClickGuardListener() {

            @Override
            public void onGuardedClick(View v) {
                Drawable drawable = getContext().getDrawable(R.drawable.ic_send_unavailable);
                sendButton.setBackground(drawable);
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
        // Binds the emoticon panel views and button before later code refers to them.
        bindViews(view);

        // Both sizes are passed to loadUrlPreview with each preview fetch.
        metadataOffset = getResources().getDimensionPixelSize(R.dimen.open_graph_image_size);
        mainTabPosition = getResources().getDimensionPixelSize(R.dimen.open_graph_favicon_size);

        // The highlight pattern is taken only when highlighting is on; otherwise it stays null and
        // no highlighting is applied.
        if (getSettingService().isChatHighlightEnabled()) {
            ApiClient apiClient = (ApiClient) getAppContainer();
            highlightPattern = apiClient.getHighlightPattern();
        }

        emptyView = view.findViewById(R.id.latestMessageLoadingArea);
        loadingView = view.findViewById(R.id.pastObjectLoadingArea);
        {
            // Talk menu: the talk user is loaded off the main thread. For a starred talk the menu
            // pages replace the input row; the mention autocomplete is set up in both cases.
            attachmentMenu = view.findViewById(R.id.inputSucArea);
            final View menuTabArea = view.findViewById(R.id.menuTabArea);
            final View selectMenuButton = view.findViewById(R.id.buttonSelectMenu);
            attachButton = view.findViewById(R.id.buttonCloseTalkMenu);
            final TabLayout menuTab = view.findViewById(R.id.menuTab);
            final ViewPager2 menuPager = view.findViewById(R.id.menuPager);
            DisposableManager.add(Single.fromCallable(new Callable<Message2>() {

                @Override
                public Message2 call() throws Exception {
                    return getSessionManager().loadUser(talkJid);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Message2>() {

                @Override
                public void onSuccess(Message2 talk) {
                    if (talk.isStarred()) {
                        // Menu profiles are searched by the talk user's sender name; an empty
                        // result keeps the input row.
                        List<Profile3> profiles = getSessionManager().searchOrganizations(talk.getSenderName());
                        if (CollectionChecks.isNotEmpty(profiles)) {
                            String previousPhone = "";
                            List<List<Profile3>> groupProfiles = new ArrayList<>();
                            List<Profile3> profileGroup = new ArrayList<>();
                            // Consecutive items with the same group name form one page
                            for (Profile3 profile : profiles) {
                                // Phones A, A, B give pages [A, A] and [B], while A, B, A give
                                // three pages, since only neighbours are grouped.
                                if (StringUtils.isEmpty(previousPhone) || !previousPhone.equals(profile.getPhone())) {
                                    profileGroup = new ArrayList<>();
                                    groupProfiles.add(profileGroup);
                                }
                                profileGroup.add(profile);
                                previousPhone = profile.getPhone();
                            }
                            menuPager.setAdapter(new PagerAdapter(getContext(), groupProfiles, TalkFragment.this));
                            attachmentMenu.setVisibility(View.GONE);
                            menuPager.setVisibility(View.VISIBLE);
                            menuTabArea.setVisibility(View.VISIBLE);
                            selectMenuButton.setVisibility(View.VISIBLE);
                            // Tabs appear only with two or more pages and are labelled with each
                            // page's first phone value; a single page hides the tab strip but
                            // keeps its space.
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
                                emojiTab.attach();
                            } else if (groupProfiles.size() == 1) {
                                menuTab.setVisibility(View.INVISIBLE);
                            }
                            // Closing the menu shows the input row and hides the pager and its tab
                            // area.
                            attachButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    attachmentMenu.setVisibility(View.VISIBLE);
                                    menuPager.setVisibility(View.GONE);
                                    menuTabArea.setVisibility(View.GONE);
                                }
                            });
                            // Opening the menu hides the keyboard and both bottom panels.
                            selectMenuButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    KeyboardUtils.hideKeyboard(getActivity());
                                    attachmentMenu.setVisibility(View.GONE);
                                    menuPager.setVisibility(View.VISIBLE);
                                    menuTabArea.setVisibility(View.VISIBLE);
                                    hideStampPanel();
                                    hideEmoticonPanel();
                                }
                            });
                        }
                    }
                    {
                        // Tokens are separated by commas, so the drop-down looks at the text after
                        // the last comma.
                        messageInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                        messageInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            // The filter remembers where the matched mention starts; addMention
                            // places the span from there.
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                MentionAdapter adapter = (MentionAdapter) parent.getAdapter();
                                MentionAdapter.MentionFilter filter = (MentionAdapter.MentionFilter) adapter.getFilter();
                                UserItem user = adapter.getItem(position);
                                if (user == null) {
                                    return;
                                }
                                // The set is created on the first pick.
                                if (expandedMessages == null) {
                                    expandedMessages = new HashSet<>(1);
                                }
                                expandedMessages.add(user);
                                addMention(user, filter.matchStart);
                            }
                        });

                        MentionAdapter adapter = new MentionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<UserItem>());
                        messageInput.setAdapter(adapter);
                        // Suggestions start after one typed character.
                        messageInput.setThreshold(1);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    LOG.error("ensureUserWithVersion", t);
                    DisposableManager.clearDisposables();
                }
            }));
        }

        return view;
    }

    /**
     * Removes the custom action bar view and detaches the tab mediators so none keeps the
     * destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActionBar().setCustomView((View) null);
        feedAnimationPending = false;
        anchorView = null;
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
        // Panels and keyboard are closed before any menu action.
        resetInputPanels();
        switch (item.getItemId()) {
            case R.id.menuPushOn:
                // The two strings are passed as the push setting of this talk for the on and off
                // items.
                loadMessage("true");
                break;
            case R.id.menuPushOff:
                loadMessage("false");
                break;
            case R.id.menuPinOn:
                // True is passed for the pin-on item and false for pin-off.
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
            // The reply-request item sends a shake system message after the use-time check.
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
                // Home pops back to the talk list and returns; the other items fall through to
                // super after their action.
                getActivity().getSupportFragmentManager().popBackStack(TalkListFragment.class.getName(), 0);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats message times; updateBoundaries is called once in onViewCreated.
     */
    private TalkDateFormatter dateFormatter;

    /**
     * Stamp feature switch from getNetworkService().isStampEnabled(); while false no stamp set is
     * synced and setupStampPanel returns at once.
     */
    private boolean emoticonDrawerOpen = false;

    private String downloadFileId;

    /**
     * Callback of the current location request, replaced by each startLocationUpdates and removed
     * by stopLocationUpdates.
     */
    private LocationCallback locationCallback;

    /**
     * Per-talk preference store holding the paging cursor between visits.
     */
    private ViewPreference viewPreference;

    String locationLabel;

    /**
     * False when files are disabled; then file messages show the file name only.
     */
    private boolean autoLoad = true;

    /**
     * Per-talk throttle created in onViewCreated with a duration of 60 for the latest-messages
     * key.
     */
    private ThrottleGuard throttleGuard;

    /**
     * Timer of the current location request; the location callback cancels it when a fix arrives.
     */
    private Timer myTimer;

    /**
     * Set when a location arrives so the timeout does not report a failure.
     */
    private boolean isLocationReceived;


    /**
     * Loads preferences and stamp sets, builds the action bar, attaches the adapter, the paging
     * scroll listener and the swipe-to-reply helper, then measures the screen.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both fields point to the same AppPreferences.
        chatSession = preferences = getMainActivity().getAppPreferences();
        emoticonReady = chatSession.isOpenStampTabFrag();
        emoticonDrawerOpen = getNetworkService().isStampEnabled();
        // Stamp sets are synced only when connected and enabled; setupStampPanel in onResume works
        // from whatever is already stored.
        if (isNetworkAvailable(getNetworkState()) && emoticonDrawerOpen) {
            loadStampSet();
        }
        setUpCustomActionBar();
        // deleteTalk runs getSyncService().updateTalk for this talk and rebuilds the menu
        // afterwards.
        deleteTalk(talkJid);
        loadTalkUser();
        updateFileButton();

        messageOffset = getNetworkService().getTextLimit();
        // Preference key scoped to this talk
        String preferenceKey = "suc#" + talkJid;
        // The key above is this talk's jid after "suc#"; jid "t1" gives "suc#t1", so each talk
        // keeps its own throttle and cursor.
        throttleGuard = new ThrottleGuard(getAppContainer(), preferenceKey);
        throttleGuard.setDuration("fetchLatestMessages", 60);
        viewPreference = new ViewPreference(getAppContainer(), preferenceKey);
        messageList.setAdapter(messageAdapter);
        // Tracks whether the list is at the bottom and starts paging when the top row shows.
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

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
                // Holds the position of the first visible row, which is 0 when the top of the list
                // is on screen.
                int totalItemCount = layoutManager.findFirstVisibleItemPosition();

                // canScrollVertically(1) false means the bottom is reached: the notice hides and,
                // if it had been shown, the talk is marked read.
                if (!recyclerView.canScrollVertically(1)) {
                    inputChanged = true;
                    hideScrollDownButton();
                    if (isLastPageReached) {
                        refreshLastMessage();
                    }
                } else {
                    inputChanged = false;
                }

                // Pages only after the first load, while no page is loading, when more history
                // exists, row 0 is visible and rows are laid out.
                if (!isAutoScrollEnabled && !isLoadingHistory && autoScroll && totalItemCount == 0 && visibleItemCount != 0) {
                    isLoadingHistory = true;
                    loadingView.setVisibility(View.VISIBLE);
                    loadOlderMessages();

                }
            }
        });

        // Icon drawn beside a row while it is swiped left; a finished swipe opens a reply to that
        // row.
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_reply);

        // Swipe left to reply

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public void onChildDraw(@NonNull Canvas canvas,
                          @NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          float dX,
                          float dY,
                          int actionState,
                          boolean isCurrentlyActive) {

                int position = viewHolder.getAdapterPosition();
                Conversation currentMsg = messageAdapter.getMessage(position);

                // Released with no offset, the row is drawn normally so it settles back.
                if (dX == 0f && !isCurrentlyActive) {
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, false);
                    return;
                }


                // State 1 is ItemTouchHelper.ACTION_STATE_SWIPE; the icon's left edge depends on
                // the kind of message.
                if (1 == actionState) {
                    int iconMarginHorizontal = 0;
                    View itemView = viewHolder.itemView;

                    // Own message: the icon starts at the left of the right-hand avatar.
                    if ((getLoginId().equals(currentMsg.getSenderId()))) {
                        iconMarginHorizontal += itemView.findViewById(R.id.avatarIconRight).getLeft();
                    } else if ((currentMsg.getAttachment() != null && downloadEnabled) && contactIds != null && contactIds.contains(currentMsg.getContentType())) {

                        // Inline image: past the image's right edge plus one icon width.
                        iconMarginHorizontal += itemView.findViewById(R.id.imageViewContent).getRight();
                        iconMarginHorizontal += icon.getIntrinsicWidth();
                    } else {
                        // Any other message: past the bubble's right edge plus one icon width.
                        iconMarginHorizontal += itemView.findViewById(R.id.messageBody).getRight();
                        iconMarginHorizontal += icon.getIntrinsicWidth();

                    }
                    // A bubble right edge of 500 and an icon 48 wide give left 548 and right 596;
                    // item top 100, height 200 and icon height 48 give top 176 and bottom 224.
                    int iconRight = iconMarginHorizontal + icon.getIntrinsicWidth();
                    int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                    int iconBottom = iconTop + icon.getIntrinsicHeight();
                    icon.setBounds(iconMarginHorizontal, iconTop, iconRight, iconBottom);
                    icon.draw(canvas);

                    // The row moves a sixth of the finger travel, so 300 px of swipe moves it 50
                    // px and the icon stays visible.
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX / 6, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                Conversation msg = messageAdapter.getMessage(position);

                // Nothing is removed, so the row is redrawn in place and the reply preview opens.
                messageAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                showReplyPreview(msg);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Row 0 skips the check; other rows can be swiped only when canForwardMessage
                // allows.
                if (position > 0) {
                    Conversation msg = messageAdapter.getMessage(position);
                    // Verify if message can be forwarded
                    if (!canForwardMessage(msg)) {
                        return 0;
                    }
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                             @NonNull RecyclerView.ViewHolder viewHolder,
                             @NonNull RecyclerView.ViewHolder target) {
                // Rows cannot be dragged.
                return false;
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(messageList);
        // Starts at the newest message.
        scrollToLatestMessage();

        dateFormatter = new TalkDateFormatter(getActivity());
        dateFormatter.updateBoundaries();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A 1080 pixel wide display gives 540.
        halfScreenWidth = size.x / 2;
        canReply = getNetworkService().isTypingEnabled();
        hasGroupOwner = getSettingService().isTranslationEnabled();
    }

    /**
     * Sends the input text. The input is cleared first and restored with emoticon spans when
     * validation fails, so a rejected message is not lost.
     */
    final void sendMessage(String messageText) {
        messageInput.setText(null);

        String text = StringUtils.trim(messageText);
        Spannable spannableText = EmoticonHelper.applyEmoticons(getActivity(), text, "small");
        // Blank after trimming: nothing is sent.
        if (StringUtils.isBlank(text)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_empty);
            messageInput.setText(spannableText); // Restore
            return;
        }

        try {
            // validateMessage throws one exception per rule; each one shows its own message and
            // restores the input.
            getDeviceService().validateMessage(text);
        } catch (MessageMaxLengthException e) {
            String message = getString(R.string.toast_error_message_max_length, e.getMaxLength());
            ToastUtils.showError(getActivity(), message);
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

        // Keeps the picked mentions only if the text still mentions the talk user.
        if (!CollectionUtils.isEmpty(expandedMessages)) {
            Matcher m = StringUtils.MENTION_START_PATTERN.matcher(text);
            if (!m.find()) {
                // There are no short tags, so clear expandedMessages.
                expandedMessages.clear();
            } else {
                // Second matcher for the mention names themselves.
                Matcher atmMatcher = StringUtils.MENTION_PATTERN.matcher(text);
                m.reset();
                while (m.find()) {
                    // Each mention is searched from the last character of its start match; the
                    // name skips one leading character and is compared with the talk user's
                    // subject.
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

        // Sent off the main thread with the mention flag and the reply; on success the mentions
        // and the reply are cleared.
        DisposableManager.add(Completable
            .fromAction(new Action() {
                @Override
                public void run() {
                    getStorageService().sendMessage(talkJid, text, hasMentions, replyTarget,
                        null);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new ErrorHandlingObserver() {
                @Override
                public void onComplete() {
                    if (!CollectionUtils.isEmpty(expandedMessages)) {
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
                    // XMPPNotAuthorizedException gets the resend error; other errors go to the
                    // default handler.
                    if (e instanceof XMPPNotAuthorizedException) {
                        ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                    } else {
                        super.onError(e);
                    }
                }
            }));
    }


    /**
     * Opens the stamp panel and remembers it as the preferred panel. stampContainer is null when
     * no stamp set exists, and then nothing happens.
     */
    private void showStampPanel() {
        ViewGroup group = stampContainer;
        if (group == null) {
            return;
        }
        emoticonReady = true;
        group.setVisibility(View.VISIBLE);
        bottomPager.setVisibility(View.VISIBLE);
        bottomTabs.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);

        // After 300 ms, once the layout has resized, the list scrolls to the newest message if it
        // was at the bottom.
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

    /**
     * Runs leaveTalk for this talk off the main thread behind a progress dialog; on success the
     * options menu is rebuilt so the show and hide items swap, and not-found or disconnected
     * errors get their own messages.
     */
    private void openTalk() {
        showLoadingDialog();

        DisposableManager.add(Completable
            .fromAction(new Action() {
                @Override
                public void run() {
                    getSyncService().leaveTalk(talkJid);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new ErrorHandlingObserver() {
                @Override
                public void onComplete() {
                    getMainActivity().hideProgress();
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onError(Throwable e) {
                    getMainActivity().hideProgress();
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

    /**
     * Passes the string to setTalkSetting as this talk's push setting. The BooleanHolder result is
     * not read; the menu is rebuilt, errors go to FragmentErrorHandler, and the progress hides
     * either way.
     */
    private void loadMessage(String messageId) {
        showLoadingDialog();
        getAsyncQueue().submit(new Callable<BooleanHolder>() {
            @Override
            public BooleanHolder call() {
                return getSyncService().setTalkSetting(talkJid, messageId);
            }
        }).addResultListener(new ResultListener<BooleanHolder>() {
            @Override
            public void onResult(BooleanHolder result) {
                getActivity().invalidateOptionsMenu();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                getMainActivity().hideProgress();
            }
        });
    }

    private void showAttachmentPage() {
        TalkListFragment talkListFragment = TalkListFragment.newInstance();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showFragment(talkListFragment, 2);
    }


    /**
     * Removes the current location callback when a request was started.
     */
    private void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

    }

    /**
     * Fetches download info for downloadFileId into downloadTask, then builds the export intent; a
     * not-found error gets its own message.
     */
    private void downloadFile() {
        showLoadingDialog();

        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                downloadTask = getGroupService().getDownloadInfo(downloadFileId);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                getMainActivity().hideProgress();
                createExportIntent();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            public void handleError(Throwable e) {
                if (e instanceof NotFoundRestException) {
                    ToastUtils.showError(getContext(), R.string.toast_error_download_file_not_found);
                } else {
                    super.handleError(e);
                }
                getMainActivity().hideProgress();
            }
        });
    }

    /**
     * The gallery button shows only when file sending is available and files are enabled. Sending
     * available but files disabled hides it and also sets autoLoad to false.
     */
    private void updateFileButton() {
        boolean isAvailable = false;
        boolean isFileEnabled = true;
        try {
            getDeviceService().requireFileSendingEnabled();
            isAvailable = true;
        } catch (FileSendingNotAvailableException e) {
            attachButton2.setVisibility(View.GONE);
        }
        try {
            getNetworkService().checkFileEnabled();
        } catch (FileDisabledException e) {
            isAvailable = false;
            isFileEnabled = false;
        }
        if (isAvailable) {
            attachButton2.setVisibility(View.VISIBLE);
        } else {
            attachButton2.setVisibility(View.GONE);
        }
        // downloadEnabled is refreshed here as well.
        downloadEnabled = getNetworkService().isPushEnabled();
        autoLoad = isFileEnabled;
    }

    /**
     * Checks permission, then the device location settings, then starts updates. Without
     * permission it asks first, and the permission result calls back here.
     */
    final void requestLocation() {
        if (locationClient == null) {
            return;
        }
        if (!hasLocationPermission()) {
            requestLocationPermission();
        } else {
            // High accuracy is what the settings check validates.
            locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

            Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(getContext())
                    .checkLocationSettings(request);

            // Location updates start on success and on a failure with nothing to resolve. A
            // resolvable failure starts them once the user accepts the settings resolution.
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    if (task.isSuccessful() || !(task.getException() instanceof ResolvableApiException)) {
                        startLocationUpdates();
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                // Only a ResolvableApiException carries a resolution to launch. Any other failure
                // (no Play services) leaves the updates started by the completion listener.
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (!(e instanceof ResolvableApiException)) {
                        return;
                    }
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    IntentSender intentSenderRequest = resolvable.getResolution().getIntentSender();
                    IntentSenderRequest request = (new IntentSenderRequest.Builder(intentSenderRequest)).build();
                    // After the user answers, locationSettingsLauncher starts updates on
                    // RESULT_OK.
                    locationSettingsLauncher.launch(request);
                }
            });
        }
    }

    /**
     * Fine location is the permission the whole flow needs.
     */
    private boolean hasLocationPermission() {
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

    /**
     * Shows stored messages, then loads the latest page. On the first run the saved cursor is
     * restored first and the new cursor saved afterwards; from then on isAutoScrollEnabled stays
     * false.
     */
    private void loadInitialMessages() {
        if (isAutoScrollEnabled) {
            // First run: stored messages from the saved cursor appear before the page arrives.
            updateCurrentCategory();
            loadMessages();
        }
        emptyView.setVisibility(View.VISIBLE);
        DisposableManager.add(Single.fromCallable(new Callable<RoomMessagePage>() {
                @Override
                public RoomMessagePage call() throws Exception {
                    return getStorageService().loadLatestMessages(talkJid);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<RoomMessagePage>() {
                @Override
                public void onSuccess(RoomMessagePage messagePage) {
                    // 50 of 120 loaded means more history, so paging stays possible.
                    autoScroll = messagePage.getLoadedCount() < messagePage.getTotalCount();
                    highlightedMessageId = messagePage.getHighlightedMessageId();
                    if (isAutoScrollEnabled) {
                        currentCategory = messagePage.getCursor();
                        viewPreference.setString(currentCategory);
                    }
                    // The list is refreshed from storage with the current cursor.
                    List<Conversation> messages = loadMessages();
                    // On later runs the newest message is announced in the notice unless the list
                    // was at the bottom.
                    if (messages.size() > 0 && !isAutoScrollEnabled && !isKeyboardShown) {
                        showLastMessage(messages.get(messages.size() - 1));
                    }
                    emptyView.setVisibility(View.GONE);
                    isAutoScrollEnabled = false;
                }

                @Override
                public void onError(Throwable e) {
                    // On failure, paging is allowed only when a cursor exists.
                    autoScroll = currentCategory != null;
                    emptyView.setVisibility(View.GONE);
                    isAutoScrollEnabled = false;
                }
            }));
    }

    /**
     * Loads the page before currentCategory and keeps the view on the row that was at the top.
     */
    private void loadOlderMessages() {

        DisposableManager.add(Single.fromCallable(new Callable<RoomMessagePage>() {
            @Override
            public RoomMessagePage call() throws Exception {
                return getStorageService().loadPreviousMessages(talkJid, currentCategory);
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<RoomMessagePage>() {
                @Override
                public void onSuccess(RoomMessagePage messagePage) {
                    autoScroll = messagePage.getLoadedCount() < messagePage.getTotalCount();
                    currentCategory = messagePage.getCursor();
                    loadMessages();
                    // 30 fetched with first visible row 0 scrolls to 30, which is the old top row.
                    scrollToPosition(messagePage.getFetchedCount());

                    loadingView.setVisibility(View.GONE);
                    isLoadingHistory = false;
                }

                @Override
                public void onError(Throwable e) {
                    // On failure, messageOffset more stored messages are shown: 50 shown and an
                    // offset of 20 ask for 70. Paging continues only if the count grew and the
                    // error was not NotFound.
                    int prevAllCount = messageAdapter.getItemCount();
                    loadMessages(prevAllCount + messageOffset);
                    int allCount = messageAdapter.getItemCount();
                    autoScroll = !(e instanceof NotFoundRestException) && (prevAllCount != allCount);
                    scrollToPosition(allCount - prevAllCount);

                    loadingView.setVisibility(View.GONE);
                    isLoadingHistory = false;
                }
            }));


    }

    /**
     * Syncs stamp sets off the main thread and builds the panel with the first tab. NotFound means
     * no stamp set, so the stamp panel is not preferred; other errors still build the panel from
     * stored sets.
     */
    private void loadStampSet() {
        DisposableManager.add(Completable
            .fromAction(new Action() {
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
                    // Load default category, i.e. the first one
                    setupStampPanel(getView(), 0);
                }

                @Override
                public void onError(Throwable e) {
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
        return cancelled;
    }


    /**
     * Requests fast updates and waits up to 8 seconds for a first location, which opens the map.
     */
    private void startLocationUpdates() {
        showLoadingDialog();
        // A new Timer is made on each call and is cancelled once a location arrives or the wait
        // times out.
        final Timer timer = new Timer();
        myTimer = timer;
        isLocationReceived = false;
        // An update every 500 ms, so the first fix arrives soon.
        locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(500L)
            .setFastestInterval(500L);

        // On the first result: store it, stop the timer and the updates, hide the progress and
        // open the map.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastKnownLocation = locationResult.getLastLocation();
                // setLocation stores it in lastLocation for sendLocationPostback.
                setLocation(lastKnownLocation);
                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();

                isLocationReceived = true;
                myTimer.cancel();
                getMainActivity().hideProgress();
                locationClient.removeLocationUpdates(locationCallback);
                showLocationMap();
            }
        };

        // Without permission, a request is raised before updates are requested.
        if (!hasLocationPermission()) {
            requestLocationPermission();
        }
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // Give up if no location arrives in time
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the check is posted to the main
                // thread before views are touched.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No location by then: cancel, hide the progress, show an error and remove
                        // the callback.
                        if (!isLocationReceived) {
                            timer.cancel();
                            getMainActivity().hideProgress();
                            ToastUtils.showError(getContext(), R.string.toast_error_get_location);
                            locationClient.removeLocationUpdates(locationCallback);
                        } else {
                            // A location came: only the flag is reset.
                            isLocationReceived = false;
                        }
                    }
                });
            }
        }, 8000L);
    }

    /**
     * Emoticon panel container bound in bindViews; hideEmoticonPanel checks it for null.
     */
    private ConstraintLayout emoticonArea;









    /**
     * Set by requestLocationPermission from shouldShowRequestPermissionRationale. When true, a
     * later denial skips the settings dialog, since the rationale dialog was already shown.
     */
    private boolean showLocationRationale;


    /**
     * Action bar views bound in setUpCustomActionBar; the avatar and presence icon are loaded into
     * them by loadProfile and onPresenceChanged.
     */
    private ImageView talkIcon;

    private ImageView userStatusIcon;






    private boolean canLoadOlderMessages = true;

    private boolean isEmoticonInserting = false;

    private boolean isKeyboardPending = false;

    /**
     * Returns currentUser at once. While it is null this starts a load on the async queue and
     * returns null; the result listener then builds attachmentHelper.
     */
    private Message2 loadTalkUser() {
        if (currentUser == null) {
            getAsyncQueue().submitRunnable(new Runnable() {
                @Override
                public void run() {
                    currentUser = getSessionManager().loadUser(talkJid);
                }
            }).addResultListener(new ResultListener<Void>() {
                @Override
                public void onResult(Void value) {
                    attachmentHelper = new UserItem(currentUser);
                }
            }).addFailureListener(new FailureListener() {
                @Override
                public void onFailure(Throwable error) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_failed_rest);
                }
            });
        }
        return currentUser;
    }

    private Location getLastLocation() {
        return lastLocation;
    }

    /**
     * emoticonArea is null before bindViews, and then nothing is hidden.
     */
    private void hideEmoticonPanel() {
        ViewGroup group = emoticonArea;
        if (group != null) {
            group.setVisibility(View.GONE);
            emoticonPager.setVisibility(View.GONE);
            stampTabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the notice with its animation only when shown, so the animation does not replay.
     */
    private void hideScrollDownButton() {
        if (isScrollDownVisible()) {
            inputPanel.startAnimation(hideAnimation);
            inputPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as the reply cancel button.
     */
    private void clearReply() {
        replyTarget = null;
        inputLayout.setVisibility(View.GONE);
        replyMessageText.setText("");
        replySenderText.setText("");
    }

    /**
     * Closes the keyboard and both panels and resets the emoticon button icon.
     */
    private void resetInputPanels() {
        KeyboardUtils.hideKeyboard(getActivity());
        emoticonButton.setImageResource(R.drawable.ic_emoticon);
        hideEmoticonPanel();
        hideStampPanel();
    }

    /**
     * Hides the stamp panel when the stamp views were bound.
     */
    private void hideStampPanel() {
        ViewGroup group = stampContainer;
        if (group != null) {
            group.setVisibility(View.GONE);
            bottomPager.setVisibility(View.GONE);
            bottomTabs.setVisibility(View.GONE);
        }
    }

    /**
     * Hides and clears the stamp preview; resetting pendingStampId makes the next tap preview
     * again instead of sending.
     */
    private void clearPreview() {
        bottomLayout.setVisibility(View.GONE);
        previewImageView.setImageBitmap(null);
        previewImageView.setOnClickListener(null);
        pendingStampId = null;
    }

    /**
     * Confirms, then runs deleteTalk on the sync service off the main thread; success rebuilds the
     * menu, and not-found or disconnected errors get their own messages.
     */
    private void showHideTalkDialog() {
        ((ConfirmDialog) (progressView = new ConfirmDialog(getActivity(),
                R.string.dialog_message_confirm_talk_invisible)))
                .setPositiveListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                progressView.dismiss2();
                showLoadingDialog();
                DisposableManager.add(Completable.fromAction(new Action() {
                    @Override
                    public void run() {
                        getSyncService().deleteTalk(talkJid);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        getMainActivity().hideProgress();
                        getActivity().invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(Throwable error) {
                        getMainActivity().hideProgress();
                        if (error instanceof NotFoundRestException) {
                            ToastUtils.showError(getContext(), R.string.toast_error_talk_unopened_failure);
                        } else if (error instanceof NetworkDisconnectedException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                        } else {
                            super.onError(error);
                        }
                    }
                }));
                return null;
            }
        }, R.string.menu_hide);
        ((ConfirmDialog) progressView).show2();
    }

    private void invalidateActionBarMenu() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Visibility of the emoticon pager decides whether the panel is open.
     */
    private boolean isEmoticonPanelVisible() {
        ViewGroup group = emoticonPager;
        if (group == null) {
            return false;
        }
        return group.getVisibility() == View.VISIBLE;
    }

    private boolean isScrollDownVisible() {
        return inputPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads isForbiddenWordCheckEnabled() from the device service; onCreateOptionsMenu uses it for
     * the reply-request item.
     */
    private boolean isMediaEnabled() {
        return getDeviceService().isForbiddenWordCheckEnabled();
    }

    /**
     * Visibility of the stamp pager decides whether the stamp panel is open.
     */
    private boolean isStampPanelVisible() {
        ViewGroup group = bottomPager;
        if (group == null) {
            return false;
        }
        return group.getVisibility() == View.VISIBLE;
    }

    /**
     * Restores the cursor saved for this talk; without a saved setting currentCategory keeps its
     * value.
     */
    private void updateCurrentCategory() {
        Metric category = viewPreference.getSetting();
        if (category != null) {
            currentCategory = category.getCode();
        }
    }

    /**
     * Loads the talk's profile off the main thread. A non-empty comment becomes the linked,
     * emoticon-styled status; for non-bots the presence is fetched and its icon shown; then the
     * action bar appears and the avatar loads.
     */
    private void loadProfile() {
        DisposableManager.add(Single.fromCallable(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                // loadTalkUser runs here first so the user record is on its way.
                loadTalkUser();
                return getProfileService().getProfile(talkJid);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                if (StringUtils.isNotEmpty(profile.getComment())) {
                    String comment = getAppContainer().getUserSettings().parse(getActivity(), profile.getComment());
                    Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), comment, "medium");
                    Spannable linkedSpannable = StringUtils.linkify(getMainActivity(), spannable, statusText);
                    statusText.setText(linkedSpannable);
                    statusText.setVisibility(View.VISIBLE);
                }
                if (!profile.isBot()) {
                    getAsyncQueue().submit(new Callable<PublishPresences>() {
                        @Override
                        public PublishPresences call() throws Exception {
                            return getFileService().publishPresence(talkJid);
                        }
                    }).addResultListener(new ResultListener<PublishPresences>() {
                        @Override
                        public void onResult(PublishPresences presences) {
                            // The first presence is shown, and the published presences are handed
                            // back to the file service.
                            Presence presence = (Presence) presences.getPresences().get(0);
                            userStatusIcon.setImageResource(PresenceResources.presenceIcon(Status.toStatus(presence.getStatus()),
                                    presence.isSmartDeviceSignedIn()));
                            getFileService().applyPublishedPresences(presences);
                        }
                    });
                }
                customActionBarArea.setVisibility(View.VISIBLE);
                // Played once after newInstance.
                if (feedAnimationPending) {
                    feedAnimationPending = false;
                    AnimatorHelper.playAnimator(getMainActivity(), R.animator.feed_in, customActionBarArea);
                }
                // The placeholder comes from profileImageKey of the talk user's image id.
                loadAvatar(talkJid, talkIcon, ProfileImage.Size.MEDIUM.getValue(),
                        profileImageKey(loadTalkUser().getImageId()));
            }

            @Override
            public void onError(Throwable error) {
                LOG.error("error", error);
                customActionBarArea.setVisibility(View.VISIBLE);
                if (feedAnimationPending) {
                    feedAnimationPending = false;
                    AnimatorHelper.playAnimator(getMainActivity(), R.animator.feed_in, customActionBarArea);
                }
            }
        }));
    }

    /**
     * Runs on the async queue thread. Geocodes the last location to at most one address and sends
     * a postback with the location menu fields set in onMenuClick, the login user and that
     * address.
     */
    private void sendLocationPostback() {
        Postback postback = new Postback();
        Location location = getLastLocation();
        Geocoder geocoder = new Geocoder(getContext());
        List<Address> addresses = new ArrayList<>();
        try {
            // An IOException leaves the address list empty.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            LOG.error("Failed get addresses", e);
        }
        postback.setUrl(draftMessage);
        postback.setToken(locationAddress);
        postback.setData(locationUrl);
        postback.setMessageId(currentMediaId);
        postback.setUserJid(getLoginId());
        Message2 user = getSessionManager().findLocalUser(getLoginId());
        postback.setUserName(user.getName());
        postback.setUserKana(user.getKana());
        postback.setReplyToJid(getLoginId());
        com.pelsatix.messenger.rest.json.Request.Location requestLocation = new com.pelsatix.messenger.rest.json.Request.Location();
        com.pelsatix.messenger.rest.json.Request.Address requestAddress = new com.pelsatix.messenger.rest.json.Request.Address();
        requestLocation.setLatitude(location.getLatitude());
        requestLocation.setLongitude(location.getLongitude());
        // fillAddress maps the address fields; the country code is copied separately.
        com.pelsatix.messenger.rest.json.Request.Address filledAddress = fillAddress(addresses.get(0), requestAddress);
        filledAddress.setCountryCode(addresses.get(0).getCountryCode());
        requestLocation.setAddress(filledAddress);
        postback.setLocation(requestLocation);
        getMessageService().sendPostback(postback);
    }

    /**
     * Posted so it runs after pending layout; skipped when paused or when the list is not shown.
     */
    private void scrollToLatestMessage() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()) {
                    return;
                }
                if (messageList.isShown()) {
                    messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                    hideScrollDownButton();
                }
            }
        });
    }

    /**
     * Last segment after splitting on "/": "a/b" gives "b", "a/b/" gives "" because -1 keeps
     * trailing empty parts, and a string without "/" comes back whole.
     */
    final String lastPathSegment(String path) {
        String[] paths = path.split("/", -1);
        return paths[paths.length - 1];
    }

    /**
     * Replaces the adapter's list with the stored messages for the current cursor and returns that
     * list.
     */
    private List<Conversation> loadMessages() {
        List<Conversation> messages = getStorageService().getMessages(talkJid, currentCategory);
        messageAdapter.setMessages(messages);
        return messages;
    }

    /**
     * Inserts an emoticon code at the cursor and covers it with an image span of the small
     * emoticon size.
     */
    private void insertEmoticon(String emoji) {
        isEmoticonInserting = true;
        int start = messageInput.getSelectionStart();
        int end = messageInput.getSelectionEnd();
        // The span and the cursor both end where the inserted code ends. With a collapsed cursor
        // at 3 and a five-character code, the span covers 3 to 8 and the cursor lands at 8.
        int emojiEnd = start + emoji.length();
        Editable editable = messageInput.getText();
        // Replaces the selection; with a collapsed cursor this is a plain insert.
        editable.replace(start, end, emoji);
        int drawableId = Emoticons.getResourceId(emoji);
        int size = (int) getContext().getResources().getDimension(R.dimen.emoticon_size_small);
        Drawable emoticon = getContext().getDrawable(drawableId);
        emoticon.setBounds(0, 0, size, size);
        editable.setSpan(new CenteredImageSpan(emoticon), start, emojiEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Setting the text back shows the new span; the cursor is then moved past the code.
        messageInput.setText(editable);
        messageInput.setSelection(emojiEnd);
        messageInput.requestFocus();
        isEmoticonInserting = false;
    }

    /**
     * Sends a fixed system command with the login user's name off the main thread; the user record
     * is loaded on the calling thread first.
     */
    private void sendShakeMessage() {
        Message2 user = getSessionManager().loadUser(getLoginId());
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getStorageService().sendSystemMessage(talkJid, "/system SYSMSG_SHAKE_SEND ", user.getName());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                // no code here
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                if (error instanceof XMPPNotAuthorizedException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                } else {
                    super.handleError(error);
                }
            }
        });
    }

    /**
     * Runs updateTalk on the sync service for the given talk and rebuilds the menu afterwards.
     */
    private void deleteTalk(String talkId) {
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSyncService().updateTalk(talkId);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * The user has reached the newest message: the talk is marked read up to the latest stored
     * message. The read receipt goes out off the main thread.
     */
    private void refreshLastMessage() {
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                Conversation latest = getStorageService().getLatestMessage(talkJid);
                // With no stored message there is nothing to mark.
                if (latest != null) {
                    getStorageService().markAsRead(talkJid, latest.getTitle());
                }
            }
        });
    }

    /**
     * One-to-one talks were turned off on the server while disconnected: the talk closes and the
     * main screen shows.
     */
    private void onSucDisabled() {
        getMainActivity().openMain();
    }

    /**
     * The placeholder shown until the talk icon loads: the room icon for a room jid, otherwise the
     * person icon.
     */
    private int profileImageKey(String jid) {
        // The "@muc" part must appear after the first character: "r1@muc..." gives the room icon,
        // while a value starting with "@muc", or null, gives the person icon.
        return jid != null && jid.indexOf("@muc") > 0 ? R.drawable.ic_row_room : getAvatarIconRes(false);
    }

    /**
     * The action run by a tap on a carousel panel, or null when the panel has none.
     */
    private CarouselAction findPanelAction(CarouselPanelRecord panel) {
        List<CarouselAction> actions = getStorageService().getCarouselActions(panel.getMessageId(), panel.getPanelId());
        // When several actions exist the first is used.
        return CollectionChecks.isEmpty(actions) ? null : actions.get(0);
    }

    /**
     * Inflates the custom action bar, binds the title, status and icons, and lets a tap show the
     * profile dialog.
     */
    private void setUpCustomActionBar() {
        View customActionBarView = View.inflate(getMainActivity(), R.layout.custom_action_bar_suc, null);
        androidx.appcompat.app.ActionBar bar = getActionBar();
        TextView title = (TextView) customActionBarView.findViewById(R.id.actionBarTitle);
        statusText = (TextView) customActionBarView.findViewById(R.id.textViewUserStatus);
        talkIcon = (ImageView) customActionBarView.findViewById(R.id.talkIcon);
        userStatusIcon = (ImageView) customActionBarView.findViewById(R.id.imageViewUserStatus);
        customActionBarArea = customActionBarView.findViewById(R.id.customActionBarArea);
        customActionBarArea.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                // The profile dialog needs a server connection.
                if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                    return;
                }
                View dialogView = createProfileView(talkJid, draftText);
                progressDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).show();
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content height.
                progressDialog.getWindow().setLayout(-1, -2);
            }
        });
        title.setText(draftText);
        bar.setCustomView(customActionBarView);
    }

    private boolean isTalkHidden(String talkId) {
        return getSyncService().isTalkHidden(talkId);
    }

    /**
     * Opens the emoticon panel and after 300 ms scrolls to the newest message if the list was at
     * the bottom.
     */
    private void showEmoticonPanel() {
        isKeyboardPending = false;
        emoticonArea.setVisibility(View.VISIBLE);
        emoticonPager.setVisibility(View.VISIBLE);
        stampTabLayout.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isKeyboardShown) {
                    scrollToLatestMessage();
                }
            }
        }, 300L);
    }

    private boolean isPushEnabled(String talkId) {
        // Missing talk settings count as enabled; only PushDisabledException turns the result off.
        boolean enabled = true;
        try {
            getSyncService().checkPushEnabled(talkId);
        } catch (TalkSettingsNotExistException e) {
            // without talk settings, push stays enabled
        } catch (PushDisabledException e) {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Shows the notice with its fade only when it is hidden.
     */
    private void showScrollDownButton() {
        if (!isScrollDownVisible()) {
            inputPanel.startAnimation(fadeAnimation);
            inputPanel.setVisibility(View.VISIBLE);
        }
    }

    private boolean isTalkPinned(String talkId) {
        return getSyncService().isTalkPinned(talkId);
    }

    /**
     * Opens MapFragment at the last coordinates, passing this fragment.
     */
    private void showLocationMap() {
        MapFragment fragment = MapFragment.newInstance(this, latitude, longitude);
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    // Reads the error code and the optional detail code from the translation error text.
    final void showTranslateError(String errorText) {
        // "{code:400,detail:12}" splits into "{code:400" and "detail:12", giving code 400 and
        // detail 12; "{code:1}" yields one part and detail 0.
        String[] parts = errorText.split("[,}]");
        int code = Integer.valueOf(parts[0].split(":")[1]);
        int detailCode;
        if (parts.length == 2) {
            detailCode = Integer.valueOf(parts[1].split(":")[1]);
        } else {
            detailCode = 0;
        }
        // Codes 1 and 2 pick character-limit texts; 400, 401 and 500 pick texts that include the
        // detail code; anything else gets the unknown-error text.
        if (code == 1) {
            ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_env);
        } else if (code == 2) {
            ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_user);
        } else if (code == 400) {
            String message = getString(R.string.toast_error_message_translate_api_failed, detailCode);
            ToastUtils.showError(getContext(), message);
        } else if (code == 401) {
            String message = getString(R.string.toast_error_message_translate_api_invalid_env_setting, detailCode);
            ToastUtils.showError(getContext(), message);
        } else if (code == 500) {
            String message = getString(R.string.toast_error_message_translate_api_unavailable, detailCode);
            ToastUtils.showError(getContext(), message);
        } else {
            ToastUtils.showError(getContext(), R.string.toast_error_message_translate_failed_unknown_error);
        }
    }

    /**
     * Records whether a rationale should be shown. If so, the explanatory dialog asks first;
     * otherwise the permission is requested directly with code 1.
     */
    private void requestLocationPermission() {
        if (showLocationRationale = shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
            showLocationPermissionDialog(false);
        } else {
            requestPermission(1);
        }
    }

    /**
     * Shows the out-of-memory error and reloads the list from storage.
     */
    @Override
    public void onAllChanged() {
        ToastUtils.showError(getActivity(), R.string.toast_error_out_of_memory);
        loadMessages();
    }

    /**
     * Called when the connection is ready. Opens the main screen if one-to-one talks are disabled;
     * otherwise rebinds the panels and reloads the menu, stamps, messages and profiles.
     */
    @Override
    public void onReady() {
        try {
            getNetworkService().checkSucEnabled();
        } catch (SucDisabledException e) {
            onSucDisabled();
            return;
        }
        invalidateActionBarMenu();
        hideEmoticonPanel();
        hideStampPanel();
        bindViews(getView());
        setupStampPanel(getView(), 0);
        loadInitialMessages();
        refreshProfiles();
        deleteTalk(talkJid);
    }

    /**
     * Syncs the profile versions of the talk and the login user, then runs loadProfile; it also
     * runs after a failure unless the work was cancelled.
     */
    public void refreshProfiles() {
        List<String> jids = new ArrayList<>();
        jids.add(talkJid);
        jids.add(getLoginId());
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getProfileService().syncProfileVersions(jids);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                loadProfile();
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable error) {
                if (!(error instanceof CancellationException)) {
                    loadProfile();
                }
            }
        });
    }

    /**
     * Confirmation dialog whose positive button starts downloadFile.
     */
    public void confirmDownloadMessages() {
        ((ConfirmDialog) (progressView = new ConfirmDialog(getActivity(),
                R.string.dialog_message_confirm_download_message)))
                .setPositiveListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                progressView.dismiss2();
                downloadFile();
                return null;
            }
        });
        ((ConfirmDialog) progressView).show2();
    }

    /**
     * Marks an external activity launch, then opens the picker. No network shows an error; with
     * presence sync enabled videos may be picked too.
     */
    public void pickMedia() {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        if (SystemServices.getConnectivityManager(getActivity()).getActiveNetworkInfo() == null) {
            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
        } else if (getDeviceService().isPresenceSyncEnabled()) {
            filePickerLauncher.launch(new String[]{"image/*", "video/*"});
        } else {
            filePickerLauncher.launch(new String[]{"image/*"});
        }
    }

    /**
     * On a first request, or when a rationale is due, a confirmation requests the permission with
     * code 10 and clears the first-request flag; otherwise a dialog explains the denial without
     * requesting.
     */
    public void confirmStoragePermission() {
        boolean firstRequest = preferences.canReadExternalStorage();
        if (!shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE") && !firstRequest) {
            ((ConfirmDialog) (progressView = new ConfirmDialog(getActivity(),
                    R.string.dialog_permission_message_unauthorized, false))).show2();
        } else {
            ((ConfirmDialog) (progressView = new ConfirmDialog(getActivity(),
                    R.string.dialog_permission_message_confirm)))
                    .setPositiveListener(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    if (firstRequest) {
                        preferences.setReadExternalStorage(false);
                        preferences.commit();
                    }
                    progressView.dismiss2();
                    requestPermission(10);
                    return null;
                }
            });
            ((ConfirmDialog) progressView).show2();
        }
    }

    protected void onBackKeyPressed() {
        getActivity().getSupportFragmentManager().popBackStack(TalkListFragment.class.getName(), 0);
    }

    /* package */
    static final TaggedLogger LOG10 = TaggedLogger.forClass(TalkFragment.class);

    /**
     * The trimmed input decides: "  " disables the button, " a " enables it.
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
     * True only for delivered, non-interactive, non-system messages; the swipe helper uses it.
     */
    private boolean canForwardMessage(Conversation conversation) {
        final SendStatus status = SendStatus.toSendStatus(conversation.getUnreadCount());
        if (SendStatus.SUCCEEDED == status) {
            final MimeTypeUtils.MimeType mimeType = MimeTypeUtils.MimeType.getByValue(conversation.getColor());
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
     * With true after a denial: nothing if a rationale was shown, else a settings button. With
     * false: OK requests the permission again.
     */
    private void showLocationPermissionDialog(final boolean showGoToAppSetting) {
        if (showGoToAppSetting && showLocationRationale) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.setMessage(R.string.dialog_permission_message_location);
        if (showGoToAppSetting) {
            builder.setPositiveButton(R.string.button_settings, new ClickAction() {
                @Override
                protected void performAction() {
                    // Marks an external launch, then opens this app's details settings through a
                    // "package" uri.
                    getAppContainer().getRepository().setLaunchingExternalActivity(true);
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    startActivity(i);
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
        // The dialog is kept in progressDialog and is not closed by a touch outside.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Requires a non-null jid and name and arms the feed-in animation for the first profile load.
     */
    public static TalkFragment newInstance(String talkJid, String talkName) {
        ArgumentValidator.checkNotNull(talkJid, TALK_JID_KEY);
        ArgumentValidator.checkNotNull(talkName, "talkName");

        feedAnimationPending = true;

        Bundle args = new Bundle();
        args.putString(TALK_JID_KEY, talkJid);
        args.putString("talkName", talkName);

        TalkFragment fragment = new TalkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /* package */ void showLastMessage(Conversation conversation) {
        // Nothing is shown while the list is at the bottom, when the message is muted, or when it
        // comes from the current jid.
        if (inputChanged) return;

        if (conversation.isMuted()) return;

        if (getAppContainer().getCurrentJid().equals(conversation.getSummary()))
            return;

        // Text source: a parsed system text for a shake message, the file name for a file, a fixed
        // stamp text for a payload, else the emoticon-styled text; "Team" and "hi" give "Team:hi".
        String messageId = conversation.getSender();
        CharSequence charSequence;
        String receiver = conversation.getReceiver();
        String status = conversation.getStatus();

        if (conversation.isPinned() && SystemMessageParser.isShakeMessage(conversation.getSender())) {
            charSequence = getAppContainer().getSession().parse(getActivity(), messageId);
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

        // Reaching the bottom now marks the talk read.
        isLastPageReached = true;

    }

    @Override
    public void onMessageSucceeded(String from, String id) {

        // Events for other talks are ignored.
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
     * The index is relative to the first visible row: first visible 5 and index 30 scroll to 35.
     */
    private void scrollToPosition(int index) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
        if (layoutManager == null) return;

        index += layoutManager.findFirstVisibleItemPosition();
        messageList.scrollToPosition(index);

    }

    @Override
    public void onMessageSent(String from, String messageId) {
        if (!talkJid.equals(from)) return;

        loadMessages();
        // The message is looked up by id after the reload.
        Conversation conversation = getStorageService().getMessage(talkJid, messageId);
        showLastMessage(conversation);

        // Own messages scroll into view; others scroll and mark read only when the list was at the
        // bottom, otherwise the notice stays.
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
     * Code 10 asks for storage, code 1 for location; other codes only mark the external launch.
     */
    private void requestPermission(int requestCode) {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);

        if (requestCode == 10) {
            storagePermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (requestCode == 1) {
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    /**
     * Title-only dialog with a close button.
     */
    private void showTextDialog(CharSequence charSequence) {
        progressView = new MessageDialog(getMainActivity());
        ((MessageDialog) progressView).setTitle(charSequence);
        ((MessageDialog) progressView).setNegativeAction(dialog -> {
            progressView.dismiss2();
            return null;
        }, R.string.button_close);
        ((MessageDialog) progressView).show();
    }

    private void showTimePicker(View view, ContactCard menuItem) {
        TimePickerDialog.OnTimeSetListener timeSetListener = (timePicker, hourOfDay, minute) -> {
            // Zero-padded hours and minutes: 9 and 5 give "09:05"; the timezone is the current
            // offset.
            String selectedDate = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
            Params params = new Params();
            params.setTime(selectedDate);
            params.setTimezone(StringUtils.formatTimeZoneOffset(new Date()));
            sendDateTimeAsync(view, menuItem, params);
        };

        // The bounds and initial value come from the fields that createButtonFromDao fills from
        // the action's min, max and init values.
        TimePickerFragment timePickerFragment = new TimePickerFragment(timeSetListener,
                menuItem.getCountry(), menuItem.getPostalCode(), menuItem.getWebsite());
        timePickerFragment.show(getActivity().getSupportFragmentManager(), timePickerFragment.getTag());
    }

    /**
     * Copies type, body, file id, file name and timestamp into the forwarding payload.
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
     * Opens the reply area: clears the stamp preview, leaves the menu, fills replyTarget and shows
     * the sender and a thumbnail or text. Nothing happens when the sender is not known locally.
     */
    private void showReplyPreview(Conversation conversation) {
        clearPreview();
        ImageButton emoticonButton = attachButton;
        if (emoticonButton != null) {
            emoticonButton.performClick();
        }
        Message2 message1 = getSessionManager().findLocalUser(conversation.getSummary());
        if (message1 != null) {
            String name = message1.getSubject();
            fillReplyFromMessage(conversation, name);
            replySenderText.setText(name);

            if (StringUtils.isNotEmpty(conversation.getReceiver())) {
                String color = conversation.getColor();
                // Inline images show a thumbnail; other files show the file name.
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

    public void forwardMessage(Conversation conversation) {
        ForwardingMessage forwardingMessage = createForwardingMessage(conversation);
        // The action bar is hidden before the destination screen opens.
        getActionBar().hide();

        ForwardingDestinationFragment fragment = ForwardingDestinationFragment.newInstance(forwardingMessage);
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    private void showStampPreview(String t, String talkJid, String id) {
        PreviewFragment args = PreviewFragment.newInstance(t, talkJid, id);
        ((MainActivity) getActivity()).showFragment(args);
    }

    /**
     * Saves the mute flag off the main thread, rebuilds the menu on success and hides the main
     * menu when done.
     */
    private void updateTalkNotification(boolean mute) {
        showLoadingDialog();

        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        TalkFragment.this.getSyncService().setTalkNotification(TalkFragment.this.talkJid, mute);
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        TalkFragment.this.getActivity().invalidateOptionsMenu();
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable error) {
                        // Not-found and network errors get their own toast here. Other errors go
                        // to the default handler.
                        if (error instanceof NotFoundRestException) {
                            ToastUtils.showError(getContext(), R.string.toast_error_talk_unopened_failure);
                        } else if (error instanceof NetworkDisconnectedException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                        } else {
                            super.handleError(error);
                        }
                    }
                })
                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        TalkFragment.this.hideMainMenu();
                    }
                });
    }

    /**
     * The order is fixed: the failed record is deleted, then the message is resent, and only then
     * is the list reloaded.
     */
    public void updateMessage2(Conversation lastMessage) {
        getStorageService().deleteMessageAndFlag(lastMessage.getTitle(), lastMessage.getSummary(), lastMessage.getPreview());
        getStorageService().resendMessage(talkJid, lastMessage);
        loadMessages();
    }

    void handleMenuAction(View anchor, ContactCard menuItem) {
        // The picker is chosen by the mode in getCompany(); an unsupported mode shows an error.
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
                showDateRangePicker(menuItem);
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
        // Deletion runs from the negative listener: the conversation is synced and the talk
        // updated off the main thread, then a snackbar and a reload; cancellation stays silent.
        progressView = new ConfirmDialog(this, R.string.dialog_message_confirm_delete_message);
        ((ConfirmDialog) progressView)
                .setNegativeListener(dialog -> {
                    progressView.dismiss2();

                    getAsyncQueue()
                            .submitRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    TalkFragment.this.getStorageService().syncConversation(TalkFragment.this.talkJid, conversation);
                                    TalkFragment.this.getSyncService().updateTalk(TalkFragment.this.talkJid);
                                }
                            })
                            .addResultListener(new ResultListener<Void>() {
                                @Override
                                public void onResult(Void result) {
                                    SnackbarHelper.showSnackbarOnPlaceholder(TalkFragment.this.getActivity(), R.string.snack_message_deleted);
                                    TalkFragment.this.loadMessages();
                                }
                            })
                            .addFailureListener(new FailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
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
        ((MainActivity) getActivity()).showFragment(taggingFragment, 1);
    }

    @Override
    public void onKeyboardHidden() {
        // The keyboard closing while the list was at the bottom keeps the newest message in view.
        if (isKeyboardShown) {
            scrollToLatestMessage();
        }
    }

    /**
     * Loads stored messages up to count; used by the failure path of paging.
     */
    private void loadMessages(int count) {
        List<Conversation> messages = getStorageService().getMessagesBefore(talkJid, count);
        messageAdapter.setMessages(messages);
    }

    private void showDatePicker2(View anchor, ContactCard menuItem) {
        DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, selectedYear, selectedMonth, selectedDay) -> {
            // Months are 0-based, so selectedMonth 0 gives the suffix "-01"; the day is not used.
            String selectedDate = selectedYear + "-" + (String.format(Locale.getDefault(), "%02d", selectedMonth + 1));
            Params params = new Params();
            params.setDate(selectedDate);
            params.setTimezone(StringUtils.formatTimeZoneOffset(new Date()));
            sendDateTimeAsync(anchor, menuItem, params);
        };

        YearMonthPickerFragment yearMonthPickerFragment = new YearMonthPickerFragment(dateSetListener,
                menuItem.getCountry(), menuItem.getPostalCode(), menuItem.getWebsite());
        yearMonthPickerFragment.show(getActivity().getSupportFragmentManager(), yearMonthPickerFragment.getTag());
    }

    public void setReadOnly(boolean mute) {
        this.cancelled = mute;
    }

    /**
     * Updates the presence icon and subtitle for this talk and plays the feed-in animation on
     * both.
     */
    @Override
    public void onPresenceChanged(String from, Status presence, boolean nightMode) {
        if (talkJid.equals(from)) {
            userStatusIcon.setImageResource(PresenceResources.presenceIcon(presence, nightMode));
            statusText.setText(PresenceResources.presenceSubtitle(presence, nightMode));
            AnimatorHelper.playAnimator(getMainActivity(), R.animator.feed_in, userStatusIcon);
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
        // Only changes that include this talk's user reload the profile.
        if (!userIds.contains(talkJid)) {
            return;
        }

        loadProfile();
    }

    /**
     * Binds the emoticon panel. When emoticons are disabled the button is hidden and nothing else
     * is wired; otherwise the pager, tabs, delete key and toggle are set up.
     */
    private void bindViews(View view) {
        emoticonArea = view.findViewById(R.id.emoticonArea);
        emoticonPager = view.findViewById(R.id.viewPagerEmoticon);
        stampTabLayout = view.findViewById(R.id.emoticonTab);
        emoticonButton = view.findViewById(R.id.buttonSwitchKeyboard);


        if (!getDeviceService().isEmoticonEnabled()) {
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
                // Each tab gets a custom view with the adapter's icon for that position.
                View view1 = getLayoutInflater().inflate(R.layout.pager_stamp_tab, null);
                ImageView icon = view1.findViewById(R.id.icon);
                icon.setImageResource(emoticonAdapter.getIconResource(position));
                tab.setCustomView(view1);
            });
            emoticonTabMediator.attach();

            FrameLayout selectInputDelete = view.findViewById(R.id.selectInputDeleteArea);
            selectInputDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A key-down DEL is enough for the input to delete before the cursor.
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    messageInput.dispatchKeyEvent(keyEvent);
                }
            });

            emoticonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a panel open: close both panels, show the keyboard and focus the input.
                    // Otherwise hide the keyboard and open the preferred panel.
                    if (isStampPanelVisible() || isEmoticonPanelVisible()) {
                        isKeyboardShown = inputChanged;
                        emoticonButton.setImageResource(R.drawable.ic_emoticon);
                        hideStampPanel();
                        hideEmoticonPanel();
                        KeyboardUtils.showKeyboard(getActivity());
                        messageInput.requestFocus();
                    } else {
                        isKeyboardShown = inputChanged;
                        KeyboardUtils.hideKeyboard(getActivity());
                        // The stamp panel opens when stamps are enabled and were last used.
                        if (emoticonDrawerOpen && emoticonReady) {
                            showStampPanel();
                        } else {
                            showEmoticonPanel();
                        }
                    }
                }
            });
        }

    }
    private int lastVisibleItemPosition;
    private String currentText;

    /**
     * Builds the stamp pager and tabs and selects tab selectPostion. It returns early when stamps
     * are disabled or no set exists, leaving the stamp views as they were.
     */
    private void setupStampPanel(View view, int selectPostion) {
        if (!emoticonDrawerOpen) return;

        final List stamps = getNotificationService().getStampSets();
        if (CollectionUtils.isEmpty(stamps)) {
            emoticonReady = false;
            return;
        }

        stampContainer = view.findViewById(R.id.stampArea);
        bottomPager = view.findViewById(R.id.viewPagerStamp);
        bottomTabs = view.findViewById(R.id.stampTab);
        final ImageButton switchEmoticonBtn = view.findViewById(R.id.buttonSwitchEmoticon);
        final ImageButton switchStampBtn = view.findViewById(R.id.buttonSwitchStamp);

        switchStampBtn.setVisibility(View.VISIBLE);
        switchStampBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmoticonPanel();
                showStampPanel();
            }
        });

        switchEmoticonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStampPanel();
                showEmoticonPanel();
            }
        });

        final StampAdapter.StampClickListener stampClickListener = new StampAdapter.StampClickListener() {
            @Override
            public void onStampTapped(Stamp stamp, StampImageAdapter.StampImageViewHolder viewHolder) {
                // The first tap previews a stamp; a second tap on the same stamp sends it.
                if (stamp.getTalkJid().equals(pendingStampId)) {
                    sendStamp(stamp.getTalkJid(), viewHolder);
                } else {
                    showStamp(stamp, viewHolder);
                }
            }

            @Override
            public void onStampDoubleTapped(Stamp stamp, StampImageAdapter.StampImageViewHolder viewHolder) {
                // A double tap sends at once, dropping any reply and preview.
                clearReply();
                clearPreview();
                sendStamp(stamp.getTalkJid(), viewHolder);
            }
        };

        stampAdapter = new StampAdapter(getContext(), stamps, stampClickListener);
        // With history, tab 0 is the history tab and set i sits at tab i + 1.
        hasStampHistory = !CollectionUtils.isEmpty(getNotificationService().getAllStamps());
        bottomPager.setAdapter(stampAdapter);
        // The old mediator is detached before a new one is attached.
        if (mainTabListener != null) {
            mainTabListener.detach();
        }
        mainTabListener = new TabLayoutMediator(bottomTabs, bottomPager, (tab, position) -> {
            final LayoutInflater layoutInflater = getLayoutInflater();
            Bitmap bm = null;
            final View tabView = layoutInflater.inflate(R.layout.pager_stamp_tab, null);

            // Tab 0 with history gets no bitmap and shows the history icon; other tabs decode
            // their set's data, and undecodable data falls back to the emoticon icon.
            if (this.hasStampHistory) {
                if (position > 0) {
                    Attachment stamp = (Attachment) stamps.get(position -1);
                    bm = BitmapFactory.decodeByteArray(stamp.getData(), 0, stamp.getData().length);
                }
            } else {
                Attachment stamp = (Attachment) stamps.get(position);
                bm = BitmapFactory.decodeByteArray(stamp.getData(), 0, stamp.getData().length);
            }

            if (bm == null) {
                if (this.hasStampHistory && position == 0) {
                    ((ImageView) tabView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_history);
                } else {
                    ((ImageView) tabView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_emoticon);
                }
            } else {
                ((ImageView) tabView.findViewById(R.id.icon)).setImageBitmap(bm);
            }

            tab.setCustomView(tabView);
        });

        mainTabListener.attach();
        // requireNonNull throws when the position lies past the last tab.
        Objects.requireNonNull(bottomTabs.getTabAt(selectPostion)).select();
    }

    /**
     * Runs publishPresence for the jid off the main thread as the use-time check. Failure calls
     * onError first; a FORBIDDEN body with WARNING opens a confirm dialog that continues, ERROR
     * shows the message, and an unreadable body shows a toast.
     */
    private void checkUseTime(final String jid, final RestCallback callback) {

        DisposableManager.add(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        TalkFragment.this.getFileService().publishPresence(jid);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver () {
                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onError(Throwable error) {
                        callback.onError();
                        if (error instanceof RestErrorException) {
                            HttpStatus httpStatus = ((RestErrorException) error).getHttpStatus();
                            switch (httpStatus) {
                                case FORBIDDEN:
                                    try {
                                        String response = ((RestErrorException) error).getErrorResponseString();
                                        ObjectMapper mapper = new ObjectMapper();
                                        UseTimeMessage checkTimeWarn = mapper.readValue(response, UseTimeMessage.class);

                                        switch (checkTimeWarn.getEnumType()) {
                                            case WARNING:

                                                showConfirmDialog(new RestCallback() {
                                                    @Override
                                                    public void onComplete() {
                                                        callback.onComplete();
                                                    }

                                                    @Override
                                                    public void onError() {

                                                    }
                                                }, checkTimeWarn.getError().getMessage());
                                                break;
                                            case ERROR:
                                                showTextDialog(checkTimeWarn.getError().getMessage());
                                                break;
                                            default:
                                                break;
                                        }

                                    } catch (IOException e) {
                                        LOG.error("Failed to Check UseTime.", e);
                                        ToastUtils.showError(getActivity());
                                    }
                                    break;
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
     * Sends the stamp as an empty-text message carrying its id; the tapped cell stays unclickable
     * until the send finishes.
     */
    private void sendStamp(final String stampId, StampImageAdapter.StampImageViewHolder viewHolder) {
        viewHolder.itemView.setClickable(false);
        DisposableManager.add(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() {
                        TalkFragment.this.getStorageService().sendMessage(talkJid, "", false, null, stampId);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver () {
                    @Override
                    public void onComplete() {
                        clearPreview();
                        // The use date feeds the history tab.
                        getNotificationService().setStampDate(stampId, new Date());
                        // With history, tab 0 is refreshed. Without it, the rebuilt panel gains a
                        // history tab that shifts the sets by one, so tab 2 selected becomes 3 and
                        // shows the same set.
                        if (hasStampHistory) {
                            stampAdapter.notifyItemChanged(0);
                        } else {
                            int currentPosition = bottomTabs.getSelectedTabPosition();
                            setupStampPanel(getView(), currentPosition + 1);
                        }
                        pendingStampId = null;
                        viewHolder.itemView.setClickable(true);
                    }

                    @Override
                    public void onError(Throwable error) {
                        clearPreview();
                        viewHolder.itemView.setClickable(true);
                        if (error instanceof XMPPNotAuthorizedException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                        } else {
                            super.onError(error);
                        }
                    }
                }));
    }

    /**
     * Input dialog that sends prefix, a space and the trimmed value: prefix "/a" and " x " send
     * "/a x"; an empty value sends nothing.
     */
    void showInputDialog(String description, String hint, final String prefix) {
        progressView = new InputDialog(getMainActivity(), false);

        ((InputDialog) progressView).setMessage(description);
        if (StringUtils.isNotEmpty(hint)) {
            ((InputDialog) progressView).getInputLayout().setHint(hint);
        }

        ((InputDialog) progressView).setPositiveAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                String value = StringUtils.trim(((InputDialog) TalkFragment.this.progressView).getText());
                if (StringUtils.isNotEmpty(value)) {
                    sendMessage(prefix + " " + value);
                }
                TalkFragment.this.progressView.dismiss2();
                KeyboardUtils.hideKeyboard(getMainActivity());
                return null;
            }
        }, R.string.button_send_message);

        ((InputDialog) progressView).setNegativeAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                TalkFragment.this.progressView.dismiss2();
                return null;
            }
        });
        ((InputDialog) progressView).show();
        KeyboardUtils.showKeyboard(getMainActivity());
    }

    /**
     * Alert with the linked message text; OK resets the spinner to its first entry.
     */
    void showAlertDialog(String title, String message, Spinner _spinner) {
        final Spinner spinner = _spinner;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.setTitle(title);

        TextView tv = new TextView(getContext());
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(message);
        tv.setText(com.pelsatix.messenger.util.StringUtils.linkify(getContext(), spannableBuilder, tv));
        tv.setTextSize(16);
        tv.setTextColor(getContext().getColor(R.color.textcolor));
        tv.setPadding(60, 20, 60, 40);
        builder.setView(tv);
        builder.setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public
                    void onClick(DialogInterface dialog, int which) {
                        // OK button pressed
                        dialog.dismiss();
                        if (spinner != null) {
                            spinner.setSelection(0);
                        }
                    }
                });
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();

    }

    /**
     * Confirmation whose negative button, labelled send, continues with the callback.
     */
    private void showConfirmDialog(final RestCallback callback, CharSequence message) {
        progressView = new ConfirmDialog(getActivity(), message);
        ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                TalkFragment.this.progressView.dismiss2();
                callback.onComplete();
                return null;
            }
        }, R.string.button_send_message);
        ((ConfirmDialog) progressView).show2();
    }

    /**
     * Uploads the picked file off the main thread; the stream is closed in finally and each error
     * is mapped to a toast.
     */
    private void sendFile(final MucDetailScreen.MemberHolder holder, Uri uri) {

        holder.getDescription();
        String fileName = holder.getFileName();
        String type = holder.getType();

        DisposableManager.add(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        InputStream is = null;

                        try {
                            is = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri));
                            getStorageService().uploadMediaMessage(talkJid, fileName, type, is);
                        } catch (RuntimeException e) {
                            // Runtime exceptions pass through unchanged; missing files and read
                            // errors are wrapped in IOException and show the load-file toast.
                            throw e;
                        } catch (FileNotFoundException e) {
                            throw new IOException("File Not Found.", e);
                        } catch (IOException e) {
                            throw new IOException("Can not load the image: name=temp.bitmap", e);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    LOG.error("Closing the stream failed.", e);
                                }
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof UploadLimitCountException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_upload_limit_exceeded);
                        } else if (e instanceof UploadLimitSizeException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                        } else if (e instanceof OutOfMemoryError) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                        } else if (e instanceof IOException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_load_file);
                        } else {
                            LOG.error("Failed to send the file", e);
                            ToastUtils.showError(getActivity(), R.string.toast_error_send_file);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /**
     * Joins name and message with a colon.
     */
    private CharSequence buildNameText(String userName, CharSequence message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(userName).append(":").append(message);
        return builder;
    }

    /**
     * Writes downloadTask to the uri off the main thread and reports the outcome.
     */
    private void downloadFile(final Uri uri) {
        showLoadingDialog();
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getGroupService().saveDownloadedFile(getContext(), downloadTask, uri);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                hideMainMenu();
                ToastUtils.show(getContext(), R.string.toast_info_download_success);
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable error) {
                ToastUtils.showError(getContext(), R.string.toast_error_download_file);
                hideMainMenu();
            }
        });
    }

    /**
     * Downloads a thumbnail off the main thread, shows it in the container's image view sized by
     * scaleImageView and records the uri in downloadPaths. Failures show the placeholder and
     * record an empty string; the progress bar hides while resumed.
     */
    private void loadImageWithProgress(final String talkJid, final String messageId, final View container) {
        final ImageView imageView = container.findViewById(R.id.imageViewContent);
        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getGroupService().downloadThumbnail(talkJid, messageId);
            }
        }).addResultListener(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder record) {
                if (!isResumed()) return;

                String fullPath;
                try {
                    // A NumberFormatException from getFileUri falls back to an empty path, which
                    // shows the placeholder.
                    fullPath = SystemServices.getFileUri(getActivity(), record.getTitle()).toString();
                    showImageFile(container, imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                } catch (NumberFormatException e) {
                    fullPath = "";
                    showImageFile(container, imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                }
            }
        }).addFailureListener(new FragmentErrorHandler(TalkFragment.this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                String fullPath = "";
                showImageFile(container, imageView, fullPath);
                downloadPaths.put(messageId, fullPath);
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                container.findViewById(R.id.progressBar).setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same download without a progress bar; the thumbnail fills the given image view.
     */
    private void loadImage(final String talkJid, final String messageId, final ImageView imageView) {
        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getGroupService().downloadThumbnail(talkJid, messageId);
            }
        }).addResultListener(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder record) {
                if (!isResumed()) return;

                String fullPath;
                try {
                    fullPath = SystemServices.getFileUri(getActivity(), record.getTitle()).toString();
                    loadImage(imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                } catch (NumberFormatException e) {
                    fullPath = "";
                    loadImage(imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                }
            }
        }).addFailureListener(new FragmentErrorHandler(TalkFragment.this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                String fullPath = "";
                loadImage(imageView, fullPath);
                downloadPaths.put(messageId, fullPath);
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {

            }
        });
    }

    /**
     * Downloads the stamp, then shows it from the cache; a missing cache entry shows the emoticon
     * icon and an error shows no_image.
     */
    private void loadStampImage(final String stampId, final View container) {
        final ImageView imageView = container.findViewById(R.id.stampViewContent);
        final ProgressBar progressBar = container.findViewById(R.id.progressBar);

        DisposableManager.add(
                Completable.fromAction(new Action() {
                            @Override
                            public void run() throws Exception {
                                getNotificationService().downloadStamp(stampId);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ErrorHandlingObserver() {
                            @Override
                            public void onComplete() {
                                final byte[] image = getNotificationService().getCachedStamp(stampId);
                                if (image != null) {
                                    Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
                                    imageView.setImageBitmap(bm);
                                } else {
                                    imageView.setImageResource(R.drawable.ic_emoticon);
                                }

                                // The container's params get the image's width and height and are
                                // then assigned to the image view.
                                ViewGroup.LayoutParams thisLp = imageView.getLayoutParams();
                                ViewGroup.LayoutParams containerLp = container.getLayoutParams();
                                containerLp.width = thisLp.width;
                                containerLp.height = thisLp.height;
                                imageView.setLayoutParams(containerLp);

                                progressBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Throwable error) {
                                imageView.setImageResource(R.drawable.no_image);
                                progressBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                            }

                        }));

    }

    /**
     * Decodes once to read the size, then decodes a sampled copy. A missing file shows the
     * placeholder at a quarter of halfScreenWidth: 540 gives 135, which scaleImageView doubles to
     * 270 by 270.
     */
    private void showImageFile(View container, ImageView imageView, String imagePath) {
        imagePath = Uri.parse(imagePath).getPath();
        if ((new File(imagePath)).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            int imgWidth = bitmap.getWidth();
            int imgHeight = bitmap.getHeight();
            try {
                // If the sampled decode fails, the first bitmap and its size are kept.
                bitmap = BitmapUtils.decodeSampledFile(imagePath, imgWidth, imgHeight);
                imgWidth = bitmap.getWidth();
                imgHeight = bitmap.getHeight();
            } catch (IOException e) {
                LOG.error("Failed to read ExifInterface.", e);
            }
            imageView.setImageBitmap(bitmap);
            scaleImageView(imgWidth, imgHeight, imageView);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
            scaleImageView(halfScreenWidth / 4, halfScreenWidth / 4, imageView);
            imageView.setOnClickListener(null);
            imageView.setLongClickable(false);
        }

        ViewGroup.LayoutParams thisLp = imageView.getLayoutParams();
        ViewGroup.LayoutParams containerLp = container.getLayoutParams();
        containerLp.width = thisLp.width;
        containerLp.height = thisLp.height;
        imageView.setLayoutParams(containerLp);
    }
    private boolean active;

    /**
     * Same loading without sizing; the image view is made visible in both cases.
     */
    private void loadImage(ImageView imageView, String fileUri) {

        String path = Uri.parse(fileUri).getPath();

        if (new File(path).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            int decodedWidth = bitmap.getWidth();
            int decodedHeight = bitmap.getHeight();
            try {
                bitmap = BitmapUtils.decodeSampledFile(path, decodedWidth, decodedHeight);
            } catch (IOException exception) {
                LOG.error("Failed to read ExifInterface.", exception);
            }
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
        }
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the holder and its url index, starts one fetch per url and applies the result to
     * holders whose bind uuid is unchanged.
     */
    private void loadHolderPreviews(final String url, final MessageAdapter.MessageViewHolder
            holder, final int index, final UUID id) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap = new HashMap<>();
        HashMap<UUID, MessageAdapter.MessageViewHolder> previousMap = messageViewHolders.get(url);
        if (previousMap != null) {
            holderMap = previousMap;
        }

        holderMap.put(id, holder);
        messageViewHolders.put(url, holderMap);
        // Each waiting holder keeps its own link position.
        HashMap<UUID, Integer> positions = previewPositions.get(url);
        if (positions == null) {
            positions = new HashMap<>();
        }
        positions.put(id, index);
        previewPositions.put(url, positions);

        // A fetch already in flight for this url will serve the holder just registered.
        if (pendingMessageIds.contains(url)) {
            return;
        }

        pendingMessageIds.add(url);

        getAsyncQueue().submit(new Callable<Document>() {
            @Override
            public Document call() throws Exception {

                ConnectivityManager manager = SystemServices.getConnectivityManager(getActivity());
                // Connectivity is checked on the worker thread and passed along as isOffline.
                boolean isOffline = manager.getActiveNetworkInfo() == null
                        || !manager.getActiveNetworkInfo().isConnected();

                return getRegistrationService().loadUrlPreview(url, metadataOffset, mainTabPosition,
                        halfScreenWidth, isOffline);
            }
        }).addResultListener(new ResultListener<Document>() {
            @Override
            public void onResult(Document document) {
                // A null document or an empty content type applies nothing, and the registered
                // holders stay in the maps.
                if (document == null) {
                    return;
                }
                String contentType = document.getTitle();

                if (StringUtils.isEmpty(contentType)) {
                    return;
                }

                HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap
                        = messageViewHolders.get(url);
                if (holderMap != null && holderMap.size() > 0) {
                    for (Map.Entry<UUID, MessageAdapter.MessageViewHolder> entry : holderMap.entrySet()) {
                        MessageAdapter.MessageViewHolder holder = entry.getValue();

                        // Skip holders whose id no longer is the one they were registered under
                        if (entry.getKey() != holder.messageUuid) {
                            continue;
                        }
                        // The card is inserted at the url's position within its message.
                        int cardPosition = previewPositions.get(url).get(entry.getKey());

                        // The content type picks the card: PNG or JPEG image, HTML open graph, or
                        // GIF; other types add nothing. Each outcome is stored in the matching
                        // cache.
                        if (contentType.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holder.openGraphListParent, cardPosition, true, false);
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        } else if (contentType.matches(".*text/html.*")) {
                            if (isPreviewAllowed(url, false)) {
                                addOpenGraphPreview(document, holder.openGraphListParent, cardPosition, true);
                                gifCache.put(url, true);
                            } else {
                                gifCache.put(url, false);
                            }
                        } else if (contentType.matches(".*image/gif.*")) {
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holder.openGraphListParent, cardPosition, true, true);
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        }
                    }
                    // Emptied so later binds use the caches or fetch again.
                    holderMap.clear();
                    previewPositions.get(url).clear();

                    messageViewHolders.put(url, holderMap);
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                LOG.error("Could not download metadata.", throwable);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                // Cleared whatever the outcome, so a later bind can fetch again.
                pendingMessageIds.remove(url);
            }
        });
    }

    /**
     * Same flow as loadHolderPreviews, but keyed by layout. It tracks its own in-flight urls, so
     * each method serves the holders or layouts it registered.
     */
    private void loadLayoutPreviews(final String url, final LinearLayout holderLayout, final int
            index, final UUID id) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        HashMap<UUID, LinearLayout> layoutMap = new HashMap<>();
        HashMap<UUID, LinearLayout> previousMap = layoutsByUrl.get(url);
        if (previousMap != null) {
            layoutMap = previousMap;
        }

        layoutMap.put(id, holderLayout);
        layoutsByUrl.put(url, layoutMap);

        if (pendingLayoutUrls.contains(url)) {
            return;
        }

        pendingLayoutUrls.add(url);

        getAsyncQueue().submit(new Callable<Document>() {
            @Override
            public Document call() throws Exception {

                ConnectivityManager manager = SystemServices.getConnectivityManager(getActivity());
                boolean isOffline = manager.getActiveNetworkInfo() == null
                        || !manager.getActiveNetworkInfo().isConnected();

                return getRegistrationService().loadUrlPreview(url, metadataOffset, mainTabPosition,
                        halfScreenWidth, isOffline);
            }
        }).addResultListener(new ResultListener<Document>() {
            @Override
            public void onResult(Document document) {
                if (document == null) {
                    return;
                }
                String contentType = document.getTitle();

                if (StringUtils.isEmpty(contentType)) {
                    return;
                }

                HashMap<UUID, LinearLayout> layoutMap = layoutsByUrl.get(url);
                if (layoutMap != null && layoutMap.size() > 0) {
                    for (Map.Entry<UUID, LinearLayout> entry : layoutMap.entrySet()) {
                        LinearLayout holderLayout = entry.getValue();
                        if (contentType.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holderLayout, index, true, false);
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        } else if (contentType.matches(".*text/html.*")) {
                            if (isPreviewAllowed(url, false)) {
                                addOpenGraphPreview(document, holderLayout, index, true);
                                gifCache.put(url, true);
                            } else {
                                gifCache.put(url, false);
                            }
                        } else if (contentType.matches(".*image/gif.*")) {
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holderLayout, index, true, true);
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        }
                    }
                    layoutMap.clear();
                    layoutsByUrl.put(url, layoutMap);

                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                LOG.error("Could not download metadata.", throwable);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                pendingLayoutUrls.remove(url);
            }
        });
    }

    /**
     * Inserts an open-graph card at index; it needs the title (getAuthor) and the site name
     * (getLanguage).
     */
    private void addOpenGraphPreview(final Document document, LinearLayout holderLayout, final
    int index, boolean animated) {

        if (document == null || StringUtils.isEmpty(document.getAuthor()) ||
                StringUtils.isEmpty(document.getLanguage())) {
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View openGraphView = layoutInflater.inflate(R.layout.row_open_graph, null);

        // With one child, index 2 appends and index 0 inserts first.
        if (holderLayout.getChildCount() > index) {
            holderLayout.addView(openGraphView, index);
        } else {
            holderLayout.addView(openGraphView);
        }

        holderLayout.setVisibility(View.VISIBLE);

        final LinearLayout openGraphParent = (LinearLayout) openGraphView.findViewById(R.id
                .openGraphParent);
        final View openGraphImageView = openGraphView.findViewById(R.id.openGraphImageView);
        final ImageView openGraphImage = (ImageView) openGraphView.findViewById(R.id
                .openGraphImage);
        final ImageView openGraphFavicon = (ImageView) openGraphView.findViewById(R.id
                .openGraphFavicon);
        final TextView openGraphTitle = (TextView) openGraphView.findViewById(R.id.openGraphTitle);
        openGraphTitle.setText(document.getAuthor());

        if (StringUtils.isEmpty(document.getSummary())) {
            View descriptionView = openGraphView.findViewById(R.id.openGraphDescription);
            descriptionView.setVisibility(View.GONE);
        } else {
            TextView openGraphDescription = (TextView) openGraphView.findViewById(
                    R.id.openGraphDescription);
            openGraphDescription.setText(document.getSummary());
        }

        final TextView openGraphSiteName = (TextView) openGraphView.findViewById(R.id
                .openGraphSiteName);
        openGraphSiteName.setText(document.getLanguage());

        // A tap closes any dialog and opens the url in a browsable activity.
        openGraphParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(document.getUid()));
                startActivity(intent);
            }
        });

        // Thumbnail bytes become the image; without them the image area hides. The favicon below
        // follows the same rule.
        byte[] thumbnailBytes = document.getThumbnail();
        if (thumbnailBytes != null && thumbnailBytes.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            openGraphImage.setImageBitmap(image);
            openGraphImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            openGraphImageView.setVisibility(View.VISIBLE);
        } else {
            openGraphImageView.setVisibility(View.GONE);
        }

        byte[] faviconBytes = document.getContent();
        if (faviconBytes != null && faviconBytes.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
            openGraphFavicon.setImageBitmap(image);
            openGraphFavicon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            openGraphFavicon.setVisibility(View.VISIBLE);
        } else {
            openGraphFavicon.setVisibility(View.GONE);
        }

        openGraphParent.setVisibility(View.VISIBLE);

        // The card height animates from 0 to the image size over 100 ms.
        if (animated) {
            openGraphParent.getLayoutParams().height = 0;
            ValueAnimator animator = ValueAnimator.ofInt(0, (int) getResources().getDimension(R.dimen.open_graph_image_size));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.LayoutParams params = openGraphParent.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    openGraphParent.setLayoutParams(params);
                }
            });
            animator.setDuration(100).start();
        }
    }

    /**
     * Inserts an image card; a GIF is decoded from the thumbnail bytes, others are sampled down to
     * halfScreenWidth. An undecodable GIF is logged and the card stays without an image.
     */
    private void addUrlImagePreview(final Document document, LinearLayout holderLayout, final
    int index, boolean animated, boolean gif) {

        holderLayout.setVisibility(View.VISIBLE);

        ViewGroup container =
                (ViewGroup) getLayoutInflater().inflate(R.layout.row_url_image, null);
        container.setVisibility(View.VISIBLE);

        if (holderLayout.getChildCount() > index) {
            holderLayout.addView(container, index);
        } else {
            holderLayout.addView(container);
        }

        ImageView imageView = container.findViewById(R.id.urlImage);
        GifImageView gifImageView = container.findViewById(R.id.gifImageView);

        final int originalHeight;
        if (gif) {
            try {
                GifDrawable gifDrawable = new GifDrawable(document.getThumbnail());
                gifImageView.setImageDrawable(gifDrawable);
                gifImageView.setVisibility(View.VISIBLE);
                scaleImageView(gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight(), gifImageView);
                originalHeight = gifImageView.getLayoutParams().height;
            } catch (IOException e) {
                LOG.error("Could not convert gif image to drawable.", e);
                return;
            }
        } else {
            Bitmap bitmap = BitmapUtils.decodeSampledBytes(document.getThumbnail(), halfScreenWidth);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            scaleImageView(bitmapWidth, bitmapHeight, imageView);
            originalHeight = imageView.getLayoutParams().height;
        }

        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(document.getUid()));
                startActivity(intent);
            }
        });

        if (animated) {
            // The target is the scaled image height plus two borders.
            int targetHeight = originalHeight + (2 * getResources().getDimensionPixelSize(R.dimen.open_graph_border));
            final View imageParent = container.findViewById(R.id.urlImageParent);
            imageParent.getLayoutParams().height = 0;
            ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.LayoutParams params = imageParent.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    imageParent.setLayoutParams(params);
                }
            });
            animator.setDuration(100).start();
        }
    }

    // Shows the image at twice its size, scaled up to at least minSize or down to halfScreenWidth
    private void scaleImageView(int width, int height, ImageView imageView) {
        // Smallest allowed size of the shorter-side case below, in pixels.
        int minSize = 60;
        int scaledWidth = width * 2;
        int scaledHeight = height * 2;
        // Both under 60: 20 by 10 doubles to 40 by 20 and becomes 120 by 60.
        if (scaledWidth < minSize && scaledHeight < minSize) {
            if (scaledWidth > scaledHeight) {
                scaledWidth = width * minSize / height;
                scaledHeight = minSize;
            } else {
                scaledHeight = height * minSize / width;
                scaledWidth = minSize;
            }
        } else if (scaledWidth > halfScreenWidth && scaledHeight > halfScreenWidth) {
            // Both over the cap of 540: 400 by 300 doubles to 800 by 600 and becomes 540 by 405.
            if (scaledWidth <= scaledHeight) {
                scaledWidth = width * halfScreenWidth / height;
                scaledHeight = halfScreenWidth;
            } else {
                scaledHeight = height * halfScreenWidth / width;
                scaledWidth = halfScreenWidth;
            }
        } else if (scaledWidth <= halfScreenWidth) {
            // Only the height over: 100 by 300 doubles to 200 by 600 and becomes 180 by 540.
            if (scaledHeight > halfScreenWidth) {
                scaledWidth = width * halfScreenWidth / height;
                scaledHeight = halfScreenWidth;
            }
        } else {
            // Only the width over: 300 by 100 doubles to 600 by 200 and becomes 540 by 180.
            scaledHeight = height * halfScreenWidth / width;
            scaledWidth = halfScreenWidth;
        }

        // A zero result is raised to 1.
        scaledWidth = scaledWidth <= 0 ? 1 : scaledWidth;
        scaledHeight = scaledHeight <= 0 ? 1 : scaledHeight;

        ViewGroup.LayoutParams parameters = imageView.getLayoutParams();
        parameters.width = scaledWidth;
        parameters.height = scaledHeight;
        imageView.setLayoutParams(parameters);
    }

    /**
     * Asks the registration service with the current preview settings, per url and preview kind.
     */
    private boolean isPreviewAllowed(String originalMessage, final boolean inline) {
        return getRegistrationService().isPreviewAllowed(settingFragment, originalMessage, inline);
    }

    /**
     * Builds the Reply: jid, name and message id, then file id, name and type for files or the
     * body for text.
     */
    private void fillReplyFromMessage(Conversation message, final String fullName) {
        replyTarget = new Reply();
        replyTarget.setJid(message.getSummary());
        replyTarget.setName(fullName);
        replyTarget.setMessageId(message.getTitle());

        if (StringUtils.isNotEmpty(message.getReceiver())) {
            replyTarget.setFileId(message.getReceiver());
            replyTarget.setFileName(message.getStatus());
            replyTarget.setMimeType(message.getColor());
        } else {
            replyTarget.setBody(message.getSender());
        }
    }

    /**
     * Previews a stamp: drops the reply, shows the cached image and remembers its id; tapping the
     * preview runs the use-time check and then sends.
     */
    private void showStamp(final Stamp record, final
    StampImageAdapter.StampImageViewHolder holder) {
        clearReply();

        byte[] notificationImage = getNotificationService().getCachedStamp(record.getTalkJid());

        Bitmap bitmap = null;

        if (notificationImage != null) {
            bitmap = BitmapFactory.decodeByteArray(notificationImage, 0, notificationImage.length);
        }

        pendingStampId = record.getTalkJid();

        previewImageView.setImageBitmap(bitmap);

        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs a talk menu item. It needs a server connection; the action type comes from getEmail()
     * and each type reads its own fields.
     */
    @Override
    public void onMenuClick(Profile3 item, TalkMenuAdapter.TalkMenuViewHolder holder) {

        if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.showError(getContext(), R.string.toast_error_server_disconnected);
            return;
        }

        switch (MessageAction.Type.getByValue(item.getEmail())) {

            case MESSAGE:
                // Sends the getCity() text as a message right away.
                sendMessage(item.getCity());
                break;
            case MESSAGE_ARGUMENT:
                // Input dialog with description, hint and the prefix to send.
                showInputDialog(item.getAddress(), item.getPostalCode(), item.getCity());
                break;
            case DIALOG:
                showAlertDialog(item.getAddress(), item.getCity(), (Spinner) null);
                break;
            case URL:

                Message2 message = getSessionManager().findLocalUser(getLoginId());

                AppPreferences preferences = getMainActivity().getAppPreferences();

                // The url is formatted with the login user and preferences, then opened.
                String url = MessageFormatter.format(item.getCity(),
                        message, preferences, getMainActivity());

                IntentUtil.viewUri(getContext(), url);
                break;
            case POSTBACK:

                DisposableManager.add(Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        // The action runs on an io thread, so the progress bar is shown through
                        // the handler.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.progressBar.setVisibility(View.VISIBLE);
                                holder.menuButton.setClickable(false);
                            }
                        });

                        sendPostback(item.getCity(), item.getCountry(), item.getWebsite(), null);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ErrorHandlingObserver() {

                            @Override
                            public void onError(final Throwable throwable) {

                                ToastUtils.showError(getMainActivity(), getString(R.string
                                        .toast_error_send_data) + "\n" + throwable.getMessage());
                                LOG.error("POSTBACK failure", throwable);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        holder.menuButton.setClickable(true);
                                    }
                                });
                            }

                            @Override
                            public void onComplete() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        holder.menuButton.setClickable(true);
                                    }
                                });
                            }
                        }));
                break;
            case POSTBACK_ARGUMENT:
                // Input dialog whose send button runs SendDialogAction with this holder and item.
                this.progressView = new InputDialog(getMainActivity(), false);
                ((InputDialog) this.progressView).setMessage(item.getAddress());
                if (StringUtils.isNotEmpty(item.getPostalCode())) {
                    ((InputDialog) this.progressView).getInputLayout().setHint(item.getPostalCode());
                }

                ((InputDialog) this.progressView).setPositiveAction(new SendDialogAction(this, holder, item),
                        R.string.button_send_message);

                ((InputDialog) this.progressView).setNegativeAction(
                        new Function1<MaterialDialog, Unit>() {
                            @Override
                            public Unit invoke(MaterialDialog materialDialog) {
                                TalkFragment.this.progressView.dismiss2();
                                return null;
                            }
                        });

                ((InputDialog) this.progressView).show();
                KeyboardUtils.showKeyboard(getMainActivity());
                break;
            case PASSWORD:
                // Same as above, with InputDialog built with true and PlainSendDialogAction.
                this.progressView = new InputDialog(getMainActivity(), true);
                ((InputDialog) this.progressView).setMessage(item.getAddress());
                if (StringUtils.isNotEmpty(item.getPostalCode())) {
                    ((InputDialog) this.progressView).getInputLayout().setHint(item.getPostalCode());
                }

                ((InputDialog) this.progressView).setPositiveAction(new PlainSendDialogAction(this, holder, item),
                        R.string.button_send_message);

                ((InputDialog) this.progressView).setNegativeAction(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        TalkFragment.this.progressView.dismiss2();
                        return null;
                    }
                });

                ((InputDialog) this.progressView).show();
                KeyboardUtils.showKeyboard(getMainActivity());
                break;
            case LOCATION:
                // Location: stores the postback fields, clears the message id and starts the
                // location flow.
                draftMessage = item.getCity();
                locationAddress = item.getCountry();
                locationUrl = item.getWebsite();
                currentMediaId = null;
                requestLocation();
                break;
            default:
                ToastUtils.showError(getMainActivity(), R.string
                        .toast_error_talk_menu_not_supported);

                break;
        }
    }

    /**
     * Delegates with a null message id.
     */
    private void addSpinnerRow(final LinearLayout buttonsLayout, final CustomSpinner spinnerLayout, String spinnerName, String spinnerVal) {

        buildButtons(buttonsLayout, spinnerLayout, spinnerName, spinnerVal, null);
    }



    /**
     * Clears the layout, then builds buttons or a drop-down for the records of room and message
     * id. No records, or a type that is not a button type, leaves it empty.
     */
    private void buildButtons(LinearLayout linearLayout, CustomSpinner customSpinner, String mimeTypeString, String roomId, String messageId) {
        linearLayout.removeAllViews();
        final List<ContactCard> contactCards = getSettingsService().findMemberRecords(roomId, messageId);

        if (CollectionChecks.isEmpty(contactCards)) {
            return;
        }
        switch (MimeTypeUtils.MimeType.getByValue(mimeTypeString)) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_DROP_DOWN_BUTTON:
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case TEXT_BUTTON_VERTICAL:
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            default:
                return;
        }
        switch (MimeTypeUtils.MimeType.getByValue(mimeTypeString)) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_BUTTON_VERTICAL:
                addButtonViews(linearLayout, contactCards, mimeTypeString, roomId);
                break;
            case TEXT_DROP_DOWN_BUTTON:
                addDropDownButton(linearLayout, contactCards, roomId, customSpinner);
                break;
            default:
        }
    }

    /**
     * One inflated button per record, styled by getJobTitle().
     */
    private void addButtonViews(LinearLayout linearLayout, List<ContactCard> contactCards, String mimeTypeString, String roomId) {
        int index = 0;

        for (ContactCard contactCard : contactCards) {
            final int layoutResourceId;
            switch (MimeTypeUtils.MimeType.getByValue(mimeTypeString)) {
                case TEXT_BUTTON_HORIZONTAL:
                    layoutResourceId = R.layout.parts_message_button_horizontal;
                    break;
                case TEXT_BUTTON_VERTICAL:
                    layoutResourceId = R.layout.parts_message_button_vertical;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid Mime-Type : " + mimeTypeString);

            }
            // inflate with a root attaches and returns the root; since buildButtons emptied the
            // layout first, child index is the button just added.
            getLayoutInflater().inflate(layoutResourceId, linearLayout);
            final TextView buttonTextView = (TextView) linearLayout.getChildAt(index).findViewById(R.id.button);
            final View backgroundView = linearLayout.getChildAt(index).findViewById(R.id.buttonBackground);
            final View progressBar = linearLayout.getChildAt(index).findViewById(R.id.buttonProgressBar);
            switch (MessageAction.Style.getByValue(contactCard.getJobTitle())) {
                case SUCCESS:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_green));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.teal_500));
                    break;
                case INFO:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_blue));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.light_blue_500));
                    break;
                case DANGER:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_red));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.red_500));
                    break;
                default:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_gray));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.gray_500));
            }
            buttonTextView.setText(contactCard.getDisplayName());
            // The click handler gets the card, button, progress bar, layout and room id.
            buttonTextView.setOnClickListener(new ActionClickHandler(this, contactCard, buttonTextView, progressBar, linearLayout, roomId));
            index++;
        }
    }

    /**
     * Bottom sheet whose selection is sent by RequestSender.
     */
    void showDateRangePicker(ContactCard menu) {
        final DateTimePickerSheet menuBottomSheetDialog = DateTimePickerSheet.newInstance(menu);
        menuBottomSheetDialog.setSelectionListener(new RequestSender(this, menu, menuBottomSheetDialog));
        menuBottomSheetDialog.show(getMainActivity().getSupportFragmentManager(), menuBottomSheetDialog.getTag());
    }

    /**
     * The picker's 0-based month goes straight into Calendar; the date is sent in ISO form with
     * its timezone offset.
     */
    void showDatePicker(View buttonTextView, ContactCard contactCard) {
        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                final Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);
                final Params params = new Params();
                params.setDate(StringUtils.formatDateIso(calendar.getTime()));
                params.setTimezone(StringUtils.formatTimeZoneOffset(calendar.getTime()));
                sendDateTimeAsync(buttonTextView, contactCard, params);
            }
        };
        final DatePickerFragment fragment = new DatePickerFragment(listener, contactCard.getCompany(), contactCard.getMinDate(), contactCard.getMaxDate(), contactCard.getInitialDate());
        fragment.show(getActivity().getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * Sends a postback off the main thread; the button is disabled meanwhile and re-enabled, with
     * the spinner reset, after either outcome.
     */
    void sendPostbackAsync(final View buttonTextView, final Spinner spinner, final ContactCard contactCard, final String store, final String roomId) {
        final io.reactivex.Completable sendPostbackCompletable = Completable.fromAction(new Action() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        buttonTextView.setClickable(false);
                    }
                });
                sendPostback(contactCard.getDepartment(), contactCard.getCity(), store, roomId);
            }
        });

        DisposableManager.add(sendPostbackCompletable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (spinner != null) {
                                    spinner.setSelection(0);
                                }
                                buttonTextView.setClickable(true);
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (spinner != null) {
                                    spinner.setSelection(0);
                                }
                                buttonTextView.setClickable(true);
                            }
                        });
                        ToastUtils.showError(getMainActivity(), getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
                        LOG.error("POSTBACK failure", e);
                    }
                }));
    }

    /* Send postback to server */
    private void sendDateTimeAsync(final View buttonTextView, final ContactCard contactCard, final Params params) {
        // Disabled until the result arrives.
        buttonTextView.setClickable(false);
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() {
                sendPostbackWithParams(contactCard, params);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        buttonTextView.setClickable(true);
                        ToastUtils.show(getContext(), R.string.toast_info_message_send_datetime_success);
                    }

                    @Override
                    public void onError(Throwable t) {
                        buttonTextView.setClickable(true);
                        ToastUtils.showError(getContext(), R.string.toast_error_send_data);
                    }
                }));
    }

    /**
     * The first entry is a placeholder; the listener fires even when the same entry is picked
     * again.
     */
    private void addDropDownButton(LinearLayout linearLayout, List<ContactCard> contactCards, String roomId, final CustomSpinner customSpinner) {
        customSpinner.setAdapter(new SpinnerTextAdapter(getMainActivity(), R.layout.row_spinner, contactCards,
                getString(R.string.message_drop_down_button_place_holder)));
        customSpinner.setFocusable(false);
        customSpinner.setOnItemSelectedEvenIfUnchangedListener(new TalkMenuItemSelectListener(this, linearLayout, roomId));
        linearLayout.addView(customSpinner);
    }

    /**
     * Sets the carousel adapter; old scroll listeners are cleared since the view is reused.
     */
    private void setupRecyclerView(RecyclerView recyclerView, String messageId) {
        final List<CarouselPanelRecord> urlRecords = getStorageService().getCarouselPanels(messageId);
        recyclerView.setAdapter(new CarouselAdapter(urlRecords));
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int firstVisibleItemPosition = -1;
            int lastVisibleItemPosition = -1;

            @Override
            public synchronized void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int totalVisibleItemCount = recyclerView.getChildCount();
                final int currentFirstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                final int currentLastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Re-layout the first and last child once the visible range has moved
                if (firstVisibleItemPosition != currentFirstVisibleItem && lastVisibleItemPosition != currentLastVisibleItem) {
                    firstVisibleItemPosition = currentFirstVisibleItem;
                    lastVisibleItemPosition = currentLastVisibleItem;
                    // The first and last visible children are laid out again.
                    layoutManager.getChildAt(0).requestLayout();
                    layoutManager.getChildAt(totalVisibleItemCount - 1).requestLayout();
                }
            }
        });
    }

    /* Send postback to server */
    void sendPostback(String store, String character, String storeName, String roomId) {
        // Fills the postback fields and the login user's details; the user record is read from
        // local storage.
        final Postback postback = new Postback();
        postback.setUrl(store);
        postback.setToken(character);
        postback.setData(storeName);
        postback.setMessageId(roomId);
        postback.setUserJid(getLoginId());
        final Message2 loginUser = getSessionManager().findLocalUser(getLoginId());
        postback.setUserName(loginUser.getSubject());
        postback.setUserKana(loginUser.getPreview());
        postback.setReplyToJid(getLoginId());
        getMessageService().sendPostback(postback);
    }

    /* Send datetime picker value as postback to server */
    void sendPostbackWithParams(ContactCard contactCard, Params params) {
        // Same postback with the picked date or time params added.
        final Postback postback = new Postback();
        postback.setUrl(contactCard.getDepartment());
        postback.setToken(contactCard.getCity());
        postback.setData(contactCard.getRegion());
        postback.setMessageId(contactCard.getFirstName());
        postback.setUserJid(getLoginId());
        final Message2 loginUser = getSessionManager().findLocalUser(getLoginId());
        postback.setUserName(loginUser.getSubject());
        postback.setUserKana(loginUser.getPreview());
        postback.setReplyToJid(getLoginId());
        postback.setParams(params);
        getMessageService().sendPostback(postback);
    }

    /**
     * Maps action fields into a ContactCard, so button, picker and postback code share one type.
     */
    ContactCard createButtonFromDao(CarouselAction profile) {
        final ContactCard buttonItem = new ContactCard();
        buttonItem.setLastName(profile.getType());
        buttonItem.setCompany(profile.getMode());
        buttonItem.setDepartment(profile.getValue());
        buttonItem.setCity(profile.getToken());
        buttonItem.setRegion(profile.getData());
        buttonItem.setFirstName(profile.getMessageId());
        buttonItem.setCountry(profile.getMin());
        buttonItem.setPostalCode(profile.getMax());
        buttonItem.setWebsite(profile.getInit());
        return buttonItem;
    }

    /**
     * Deletes the failed record and reloads, without resending.
     */
    public void updateMessage(Conversation conversation) {
        getStorageService().deleteMessageAndFlag(conversation.getTitle(), conversation.getSummary(), conversation.getPreview());
        loadMessages();
    }

    void openProfile(String userId, TalkType talkType) {
        EditProfileFragment profileFragment = EditProfileFragment.newInstance(userId, talkType);
        ((MainActivity) getActivity()).showFragment(profileFragment, 1);
    }

    /**
     * Refreshes the user's profile and stores its id as the room id on the UserItem.
     */
    private void loadProfile(final UserItem user) {
        getAsyncQueue().submit(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                return getProfileService().refreshProfile(user.getUserId());
            }
        }).addResultListener(new ResultListener<Profile>() {
            @Override
            public void onResult(Profile profile) {
                user.setRoomId(profile.getId());
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable t) {
                LOG.debug("Failed to get profile.");
            }
        });
    }

    /**
     * The caret position; MentionFilter only accepts a mention starting before it.
     */
    @Override
    public int count() {
        return messageInput.getSelectionStart();
    }

    /**
     * Span from position over "@" and the name: position 3 and name "abc" cover 3..7. An existing
     * span there stops it, and the caret lands at 8 after the space.
     */
    private void addMention(UserItem item, int position) {
        isAddingMention = true;
        final int end = position + item.getName().length() + 1;
        MentionSpan span[] = messageInput.getText().getSpans(position, end, MentionSpan.class);
        if (span.length > 0) {
            isAddingMention = false;
            return;
        }
        int mentionEnd = end;
        if (messageInput.getText().length() == 0) {
            mentionEnd = 0;
        }
        messageInput.getText().setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), position, mentionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageInput.setSelection(mentionEnd + 1);
        messageInput.requestFocus();
        isAddingMention = false;
    }

    /**
     * Marks the first mention if it names the talk user and adds that user to expandedMessages;
     * empty input returns null.
     */
    private Spannable applySelfMention(Spannable spannable) {
        if (StringUtils.isEmpty(spannable)) {
            return null;
        }
        mentionBuilder.clear();
        mentionBuilder.append(spannable);
        Matcher mentionMatcher = StringUtils.MENTION_PATTERN.matcher(spannable);
        Matcher selfMentionMatcher = StringUtils.MENTION_START_PATTERN.matcher(spannable);

        if (selfMentionMatcher.find()) {
            if (mentionMatcher.find(selfMentionMatcher.end() - 1)) {
                int start = mentionMatcher.start();
                String name = spannable.subSequence(start + 1, mentionMatcher.end()).toString();
                if (name.startsWith(loadTalkUser().getSubject())) {
                    /* Add self to mention collection */
                    UserItem self = new UserItem(currentUser);
                    if (expandedMessages == null) {
                        expandedMessages = new HashSet<UserItem>();
                    }
                    expandedMessages.add(self);

                    /* Apply span */
                    mentionBuilder.setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), start, currentUser.getSubject().length() + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return mentionBuilder;
    }

    /**
     * Marks each mention naming a listed person with a clickable and a label span; the first
     * person whose address prefixes the name wins.
     */
    public Spannable applyMentionSpans(Context context, Spannable spannable, List<Person> mentionsList) {
        if (StringUtils.isEmpty(spannable)) {
            return null;
        }
        mentionBuilder.clear();
        mentionBuilder.append(spannable);
        Matcher mentionMatcher = StringUtils.MENTION_PATTERN.matcher(spannable);
        Matcher matcher = StringUtils.MENTION_START_PATTERN.matcher(spannable);

        while (matcher.find()) {
            if (mentionMatcher.find(matcher.end() - 1)) {
                int start = mentionMatcher.start();
                String name = spannable.subSequence(start + 1, mentionMatcher.end()).toString();
                for (final Person target : mentionsList) {
                    if (name.startsWith(target.getAddress())) {
                        // The span covers "@" plus the address: start 4 and an address of length 3
                        // cover 4..8.
                        mentionBuilder.setSpan(new PostbackClickableSpan(TalkFragment.this, target), start, target.getAddress().length() + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mentionBuilder.setSpan(new MentionSpan(context, R.style.MentionLabelStyle), start, target.getAddress().length() + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
            }
        }
        return mentionBuilder;
    }
    String talkLabel;
    private boolean locationRequested;

    /**
     * Inflates the dialog that shows the message referenced by a reply, loads that message
     * (locally first, then from the server) and shows the dialog once it is available.
     */
    public View showReferenceMessage(String jid, Credential reference) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_reference_message, null);
        String messageId = reference.getMessageId();
        getAsyncQueue().submit(new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                Conversation message = getStorageService().getMessage(jid, messageId);
                // Local storage first, the server otherwise.
                return message == null ? getStorageService().syncMessage(jid, messageId) : message;
            }
        }).addResultListener(new ResultListener<Conversation>() {
            @Override
            public void onResult(Conversation message) {
                // A deleted message shows a toast and no dialog.
                if (message.isDeleted()) {
                    ToastUtils.showError(getContext(), R.string.toast_error_message_deleted);
                    return;
                }
                String senderJid = reference.getSenderJid();
                LinearLayout messageBody = (LinearLayout) dialogView.findViewById(R.id.messageBody);
                LinearLayout imageParent = (LinearLayout) dialogView.findViewById(R.id.imageViewParent);
                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
                ImageView avatarIcon = (ImageView) dialogView.findViewById(R.id.avatarIcon);
                TextView nameView = (TextView) dialogView.findViewById(R.id.rowMessageName);
                TextView timestampView = (TextView) dialogView.findViewById(R.id.rowMessageTimestamp);
                ImageView contentImage = (RoundedImageView) dialogView.findViewById(R.id.imageViewContent);
                TextView messageText = (TextView) dialogView.findViewById(R.id.rowReferenceMessageText);
                LinearLayout openGraphParent = (LinearLayout) dialogView.findViewById(R.id.openGraphListParent);
                Message2 sender = getSessionManager().findLocalUser(senderJid);
                int placeholder = sender != null ? getAvatarIconRes(sender.isActive()) : R.drawable.ic_person;
                loadAvatar(senderJid, avatarIcon, ProfileImage.Size.SMALL.getValue(), placeholder);
                nameView.setText(reference.getSenderName());
                timestampView.setText(dateFormatter.format2(message.getTimestamp()));
                // File messages show an inline image, a link or just the name.
                boolean hasFile = StringUtils.isNotEmpty(message.getFileId());
                // an inline image is shown in the themed dialog
                boolean useDialogTheme = false;
                if (hasFile) {
                    String fileName = message.getFileName();
                    String fileId = message.getFileId();
                    String mimeType = message.getMimeType();
                    if (autoLoad) {
                        // When contactIds is null or empty, it is replaced by the server
                        // config's inline image MIME types. That list then decides which files
                        // render inline.
                        if (CollectionUtils.isEmpty(contactIds)) {
                            contactIds = getNetworkService().getAllowedDomains();
                        }
                        MimeTypeUtils.MimeType type = MimeTypeUtils.getMimeTypeByExtension(fileName);
                        // Inline image: a cached file when it exists, else a download with
                        // progress; a tap opens the preview.
                        if (downloadEnabled && contactIds != null && contactIds.contains(mimeType)) {
                            messageBody.setVisibility(View.GONE);
                            imageParent.setVisibility(View.VISIBLE);
                            contentImage.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            boolean needsDownload = true;
                            String cachedUri = downloadPaths.get(fileId);
                            if (cachedUri != null) {
                                String path = Uri.parse(cachedUri).getPath();
                                if (new File(path).exists()) {
                                    showImageFile(imageParent, contentImage, cachedUri);
                                    progressBar.setVisibility(View.GONE);
                                    contentImage.setVisibility(View.VISIBLE);
                                    needsDownload = false;
                                }
                            }
                            if (needsDownload) {
                                loadImageWithProgress(message.getFileId(), fileName, imageParent);
                            }
                            imageParent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    progressDialog.dismiss();
                                    showStampPreview(message.getFileId(), message.getFileName(), message.getMimeType());
                                }
                            });
                            // Images use the themed dialog.
                            useDialogTheme = true;
                        } else if (contactIds != null && contactIds.contains(mimeType)
                                || MimeTypeUtils.MimeType.TEXT_PLAIN.equals(type)
                                || MimeTypeUtils.MimeType.PDF.equals(type)
                                || MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(mimeType)
                                && getDeviceService().isPresenceSyncEnabled()) {
                            // The HTML-encoded file name is styled as a link; a tap opens the
                            // preview.
                            messageText.setText(Html.fromHtml("<a href=\"\">" + TextUtils.htmlEncode(fileName) + "</>"));
                            messageBody.setVisibility(View.VISIBLE);
                            imageParent.setVisibility(View.GONE);
                            messageBody.setOnClickListener(new ClickGuardListener() {
                                @Override
                                protected void onGuardedClick(View view) {
                                    progressDialog.dismiss();
                                    showStampPreview(message.getFileId(), message.getFileName(), message.getMimeType());
                                }
                            });
                        } else {
                            messageText.setText(fileName);
                            messageBody.setVisibility(View.VISIBLE);
                            imageParent.setVisibility(View.GONE);
                        }
                    } else {
                        messageText.setText(fileName);
                        messageBody.setVisibility(View.VISIBLE);
                        imageParent.setVisibility(View.GONE);
                    }
                } else {
                    messageBody.setVisibility(View.VISIBLE);
                    imageParent.setVisibility(View.GONE);
                    String body = message.getBody();
                    Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), body, "small");
                    // Url previews follow the same cache-or-fetch rules as the adapter.
                    if (settingFragment.isLinkPreviewEnabled() || settingFragment.isImagePreviewEnabled()) {
                        int index = 0;
                        for (String url : getRegistrationService().extractUrls(spannable, settingFragment.getPattern())) {
                            if (gifCache.containsKey(url)) {
                                if (gifCache.get(url)) {
                                    Document preview = getRegistrationService().findUrlPreview(url);
                                    addOpenGraphPreview(preview, openGraphParent, index, false);
                                }
                            } else if (gifLoaded.containsKey(url)) {
                                if (gifLoaded.get(url)) {
                                    Document preview = getRegistrationService().findUrlPreview(url);
                                    boolean isGif = preview.getContentType().matches(".*image/gif.*");
                                    addUrlImagePreview(preview, openGraphParent, index, false, isGif);
                                }
                            } else {
                                UUID uuid = UUID.randomUUID();
                                loadLayoutPreviews(url, openGraphParent, index, uuid);
                            }
                            index++;
                        }
                    }
                    Spannable linked = StringUtils.linkify(getContext(), spannable, messageText);
                    messageText.setText(highlightPattern != null ? StringUtils.highlightPattern(linked, highlightPattern) : linked);
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    messageText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            ClipboardHelper.copyTextToClipboard(messageText.getText().toString(), getActivity());
                            ToastUtils.show(getContext(), R.string.toast_info_copied);
                            return true;
                        }
                    });
                }
                // The dialog is shown once the content is filled and kept in progressDialog.
                if (useDialogTheme) {
                    progressDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                            .setView(dialogView).show();
                } else {
                    progressDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).show();
                }
                progressDialog.getWindow()
                        .setBackgroundDrawable(getContext().getDrawable(R.drawable.reply_dialog_background));
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable error) {
                // Closes whatever dialog progressDialog holds.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (error instanceof NotFoundRestException) {
                    ToastUtils.showError(getContext(), R.string.toast_error_message_deleted);
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                }
                LOG10.error("Cannot show the original message.", error);
            }
        });
        return dialogView;
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected boolean isHomeButtonEnabled() {
        return true;
    }

    /**
     * Drop-down adapter for mentions; as an inner class it shares isAddingMention and
     * expandedMessages with the fragment, and its list is replaced by the filter's results.
     */
    public class MentionAdapter extends ArrayAdapter<UserItem> implements Filterable {
        private List<UserItem> users;
        private MentionFilter filter;

        public void setMentionEnabled(boolean isRegulate) {
            isAddingMention = isRegulate;
        }

        public HashSet<UserItem> getSelectedUsers() {
            return expandedMessages;
        }

        @Override
        public UserItem getItem(int pos) {
            // Reads from users, not from ArrayAdapter's own storage.
            return users.get(pos);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new MentionFilter();
            }
            return filter;
        }

        /**
         * matchStart and matchEnd of the last filtering pass are read by the item click.
         */
        public class MentionFilter extends Filter {
            public int matchStart;
            public int matchEnd;

            /**
             * 選択後、テキストに表示する文字を指定
             **/
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Name "abc" gives "@abc ", so the caret ends after a space.
                UserItem user = (UserItem) resultValue;
                return String.format("@%s ", user.getName());
            }

            /**
             * Runs on the Filter worker thread. Takes the last start match, requires a mention
             * starting before the caret, and matches its lowercased prefix.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                boolean isMatched = false;
                matchStart = 0;
                matchEnd = 0;
                FilterResults filterResults = new FilterResults();

                // Each pass fills a new list, which publishResults hands to the adapter on the UI
                // thread.
                final List<UserItem> found = new ArrayList<>();
                if (!StringUtils.isEmpty(constraint)) {
                    int maxMention = TalkFragment.this.count();

                    Matcher checkEmailPattern = StringUtils.MENTION_START_PATTERN.matcher(constraint.toString());
                    int startIndex = 0;
                    // The loop keeps the last start match.
                    while (checkEmailPattern.find()) {
                        startIndex = checkEmailPattern.end() - 1;
                        isMatched = true;
                    }
                    if (!isMatched)
                        return filterResults;

                    Matcher m = StringUtils.MENTION_PATTERN.matcher(constraint.toString());
                    // The mention is searched from that point and must begin before the caret.
                    if (m.find(startIndex) && m.start() < maxMention) {
                        found.clear();
                        matchStart = m.start();
                        matchEnd = m.end();
                        String pre = constraint.subSequence(m.start() + 1, m.end()).toString().toLowerCase();
                        // A bare "@" offers the talk user.
                        if (StringUtils.isEmpty(pre)) {
                            found.add(attachmentHelper);
                        } else {
                            /* ・ユーザデータにpreにあてはまる物があれば候補に追加 */
                            String imageUrl = attachmentHelper.getRoomId();
                            String name = attachmentHelper.getName();
                            String uid = attachmentHelper.getUserId();
                            if (imageUrl.startsWith(pre) ||
                                    name.startsWith(pre) ||
                                    uid.startsWith(pre)) {
                                found.add(attachmentHelper);
                            }
                        }
                    }
                }
                /* 最終的にusersListを返す */
                filterResults.values = found;
                filterResults.count = found.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Runs on the UI thread: replaces the list and notifies; an empty result
                // invalidates.
                users = results != null && results.values != null ? (List<UserItem>) results.values : new ArrayList<UserItem>();
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused when passed in.
            if (convertView == null) {
                convertView = TalkFragment.this.getLayoutInflater().inflate(R.layout.row_mention_user, parent, false);
            }
            /* users列から取り出し */
            UserItem user = getItem(position);

            /* convertViewにセットしていく */
            TextView mentionUserName = convertView.findViewById(R.id.mentionUserName);
            TextView mentionUserOrg = convertView.findViewById(R.id.mentionUserOrganization);
            ImageView avatarImage = convertView.findViewById(R.id.mentionImage);
            mentionUserName.setText(user.getName() + " <" + user.getUserId() + ">");
            loadAvatar(user.getAvatarUrl(), avatarImage, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(user.isActive()));
            if (StringUtils.isNotEmpty(user.getOrganization())) {
                mentionUserOrg.setText(user.getOrganization());
            } else {
                // Without an organization a fixed placeholder text is shown.
                mentionUserOrg.setText("非公開");
            }
            return convertView;
        }

        public MentionAdapter(Context context, int resource, List<UserItem> objects) {
            super(context, resource, objects);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The drop-down starts empty until filtering publishes results.
            this.users = new ArrayList<>(1);
        }
    }

    /**
     * Fills the request address from a Geocoder address, removing each found component from the
     * first address line; what remains can become the sub-locality.
     */
    private com.pelsatix.messenger.rest.json.Request.Address fillAddress(Address rawAddress, com.pelsatix.messenger.rest.json.Request.Address targetAdd) {
        int emptyFieldCount = 0;
        String concatenationString = rawAddress.getAddressLine(0);
        // Three separator characters are removed first.
        concatenationString = concatenationString.replace("〒", "")
                .replace("、", "")
                .replace(",", "");
        // A component found in the line is removed from it; one not found is still copied but adds
        // to emptyFieldCount.
        if (concatenationString.contains(String.valueOf(rawAddress.getCountryName()))) {
            targetAdd.setCountry(rawAddress.getCountryName());
            concatenationString = concatenationString.replace(rawAddress.getCountryName(), "");
        } else {
            targetAdd.setCountry(rawAddress.getCountryName());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getPostalCode()))) {
            targetAdd.setPostalCode(rawAddress.getPostalCode());
            concatenationString = concatenationString.replace(rawAddress.getPostalCode(), "");
        } else {
            targetAdd.setPostalCode(rawAddress.getPostalCode());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getAdminArea()))) {
            targetAdd.setAdministrativeArea(rawAddress.getAdminArea());
            concatenationString = concatenationString.replace(rawAddress.getAdminArea(), "");
        } else {
            targetAdd.setAdministrativeArea(rawAddress.getAdminArea());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getSubAdminArea()))) {
            targetAdd.setSubAdministrativeArea(rawAddress.getSubAdminArea());
            concatenationString = concatenationString.replace(rawAddress.getSubAdminArea(), "");
        } else {
            targetAdd.setSubAdministrativeArea(rawAddress.getSubAdminArea());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getLocality()))) {
            targetAdd.setLocality(rawAddress.getLocality());
            concatenationString = concatenationString.replace(rawAddress.getLocality(), "");
        } else {
            targetAdd.setLocality(rawAddress.getLocality());
            emptyFieldCount++;
        }
        // The sub-locality is copied only when found and is not counted.
        if (concatenationString.contains(String.valueOf(rawAddress.getSubLocality()))) {
            targetAdd.setSubLocality(rawAddress.getSubLocality());
            concatenationString = concatenationString.replace(rawAddress.getSubLocality(), "");
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getThoroughfare()))) {
            // Stored NFKD-normalized.
            targetAdd.setThoroughfare(Normalizer.normalize(rawAddress.getThoroughfare(), Normalizer.Form.NFKD));
            concatenationString = concatenationString.replace(rawAddress.getThoroughfare(), "");
        } else {
            if (rawAddress.getThoroughfare() != null)
                targetAdd.setThoroughfare(Normalizer.normalize(rawAddress.getThoroughfare(), Normalizer.Form.NFKD));
            emptyFieldCount++;
        }
        String value = null;
        // Sub-thoroughfare and premises are joined with a minus sign: "3" and "5" give "3−5".
        if (rawAddress.getPremises() != null && rawAddress.getSubThoroughfare() != null)
            value = rawAddress.getSubThoroughfare() + "−" + rawAddress.getPremises();
        else if (rawAddress.getSubThoroughfare() != null)
            value = rawAddress.getSubThoroughfare();
        if (concatenationString.contains(String.valueOf(value))) {
            targetAdd.setSubThoroughfare(Normalizer.normalize(value, Normalizer.Form.NFKD));
            concatenationString = concatenationString.replace(value, "");
        } else {
            if (value != null)
                targetAdd.setSubThoroughfare(Normalizer.normalize(value, Normalizer.Form.NFKD));
            emptyFieldCount++;
        }
        // The feature name is removed but not stored.
        if (concatenationString.contains(String.valueOf(rawAddress.getFeatureName())))
            concatenationString = concatenationString.replace(rawAddress.getFeatureName(), "");

        // The leftover, without spaces, becomes the sub-locality only if none is set and at most
        // one component was missing: " ab cd" gives "abcd".
        if (targetAdd.getSubLocality() == null && emptyFieldCount <= 1) {
            targetAdd.setSubLocality(concatenationString.replaceAll(" ", ""));
        }
        return targetAdd;
    }

    /**
     * Stored for sendLocationPostback.
     */
    public void setLocation(Location location) {
        lastLocation = location;
    }
    @Override
    public void onMessageRemoved(String jid) {
    }

    @Override
    public void onMessageRead(String jid, String messageId) {
    }

    @Override
    public void onKeyboardShown() {
    }

    /**
     * Adapter for the panels of one carousel message.
     */
    public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {
        final TalkFragment fragment = TalkFragment.this;


        class CarouselViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout panel;
            TextView title;
            TextView body;
            ImageView image;
            View imageProgress;
            View postbackProgress;
            LinearLayout buttonArea;
            CustomSpinner spinner;

            CarouselViewHolder(View itemView) {
                super(itemView);

                panel = itemView.findViewById(R.id.carouselPanel);
                title = itemView.findViewById(R.id.carouselTitle);
                body = itemView.findViewById(R.id.carouselBody);
                image = itemView.findViewById(R.id.carouselImage);
                imageProgress = itemView.findViewById(R.id.imageLoadingProgressBar);
                postbackProgress = itemView.findViewById(R.id.postbackProgressBar);
                buttonArea = itemView.findViewById(R.id.buttonArea);
                spinner = itemView.findViewById(R.id.spinner);
            }
        }

        private List<CarouselPanelRecord> records;

        CarouselAdapter(List<CarouselPanelRecord> records) {
            this.records = records;
        }

        @Override
        public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_panel, parent, false);
            return new CarouselViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CarouselViewHolder holder, int position) {
            // Binds a panel: title hidden when empty, body, image, panel action and buttons.
            CarouselPanelRecord r = records.get(position);

            if (StringUtils.isNotEmpty(r.getTitle())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(r.getTitle());
            } else {
                holder.title.setVisibility(View.GONE);
            }

            if (StringUtils.isNotEmpty(r.getBody())) {
                holder.body.setText(r.getBody());
            }

            if (StringUtils.isNotEmpty(r.getImageUrl())) {
                holder.image.setVisibility(View.VISIBLE);

                // Scales down only, to 256 by 144 dp centre-cropped, with a broken-image fallback;
                // the progress hides either way.
                Picasso.get()
                        .load(r.getImageUrl())
                        .resize(ScreenUtils.dpToPx(256), ScreenUtils.dpToPx(144))
                        .onlyScaleDown()
                        .centerCrop()
                        .error(R.drawable.ic_broken_image)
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

            // The panel is tappable only when an action exists.
            final CarouselAction profile2 = findPanelAction(r);
            if (profile2 != null) {
                holder.panel.setOnClickListener(new MenuActionHandler(this, profile2, holder, r));
            } else {
                holder.panel.setOnClickListener(null);
            }

            // Panel type, message id and panel id choose the buttons.
            buildButtons(holder.buttonArea, holder.spinner, r.getType(), r.getMessageId(), r.getPanelId());
        }

        @Override
        public int getItemCount() {
            // A null list reports no panels.
            return CollectionChecks.isNotEmpty(records) ? records.size() : 0;
        }
    }

    /**
     * A non-static inner class, so each adapter holds a reference to its TalkFragment.
     * Binds one conversation row. Each branch sets visibility for the views it uses, because
     * holders keep whatever the previous bind left.
     */
    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        final TalkFragment fragment = TalkFragment.this;

        private List<Conversation> messages;

        public MessageAdapter() {
        }

        /**
         * Replaces the list and refreshes all rows.
         */
        public void setMessages(List<Conversation> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Pinned messages use the system row layout.
            Conversation message = messages.get(position);
            if (message.isPinned()) {
                return MessageViewItem.Type.SYSTEM_MESSAGE.getValue();
            } else {
                return MessageViewItem.Type.MESSAGE.getValue();
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list reports no rows.
            if (CollectionUtils.isEmpty(messages)) {
                return 0;
            }
            return messages.size();
        }
        public Conversation getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            // A tap on the row closes the panels.
            holder.itemView.setOnClickListener(clickListener);

            final Conversation conversation = messages.get(position);

            boolean pinned = conversation.isPinned();

            // Row text comes from getSender() parsed by the user settings; body holds
            // getSummary(), the sender jid compared with the login id.
            CharSequence displayName = getAppContainer().getUserSettings()
                    .parse(getActivity(), conversation.getSender());
            String body = conversation.getSummary();

            // The image area is hidden before the branches decide.
            if (holder.imageViewParent != null) {
                holder.imageViewParent.setVisibility(View.GONE);
            }

            // System rows parse their text through the session; the borderline marks the
            // highlighted message.
            if (pinned) {
                displayName = getAppContainer().getSession()
                        .parse(getActivity(), conversation.getSender());
            } else if (highlightedMessageId != null && conversation.getTitle().equals(highlightedMessageId)) {
                holder.newMessagesBorderline.setVisibility(View.VISIBLE);
            } else {
                holder.newMessagesBorderline.setVisibility(View.GONE);
            }

            if (!pinned) {
                // Own messages use the right avatar and align to the end; others align to the
                // start.
                if (conversation.getSummary().equals(getLoginId())) {
                    holder.avatarIcon.setVisibility(View.GONE);
                    holder.avatarIconRight.setVisibility(View.VISIBLE);
                    holder.messageParent.setGravity(Gravity.END | Gravity.BOTTOM);
                    TalkFragment.this.loadAvatar(
                            conversation.getSummary(), holder.avatarIconRight, ProfileImage.Size.SMALL.getValue(), R.drawable.ic_person);
                    holder.avatarIconRight.setOnClickListener(new ShowDetailClickListener(MessageAdapter.this, conversation));
                } else {

                    holder.avatarIcon.setVisibility(View.VISIBLE);
                    holder.avatarIconRight.setVisibility(View.GONE);
                    holder.messageParent.setGravity(Gravity.START | Gravity.BOTTOM);

                    TalkFragment.this.loadAvatar(
                            conversation.getSummary(), holder.avatarIcon, ProfileImage.Size.SMALL.getValue(),
                            getAvatarIconRes(loadTalkUser().isStarred()));

                    // An avatar tap hides the keyboard and, when connected, opens the sender's
                    // profile dialog.
                    holder.avatarIcon.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            KeyboardUtils.hideKeyboard(getActivity());

                            NetworkStatus.State state = getNetworkState();
                            if (state != NetworkStatus.State.SERVER_CONNECTED) {
                                return;
                            }

                            Message2 message = getSessionManager().findLocalUser(conversation.getSummary());

                            String surname = message.getSenderName();
                            String displayName = message.getSubject();

                            View view = createProfileView(surname, displayName);

                            progressDialog = new AlertDialog.Builder(getActivity())
                                    .setView(view)
                                    .show();
                            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    });
                }
            }

            // Bubble for non-stamp rows, with a background by sender and an optional reply
            // reference.
            if (holder.messageBody != null && !MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(conversation.getColor())) {
                holder.messageBody.setVisibility(View.VISIBLE);
                if (body.equals(getLoginId())) {
                    holder.messageBody.setBackgroundResource(R.drawable.message_view_myself);
                    holder.replyArea.setBackgroundResource(R.drawable.message_reply_view_myself);
                } else {
                    holder.messageBody.setBackgroundResource(R.drawable.message_view_other);
                    holder.replyArea.setBackgroundResource(R.drawable.message_reply_view_other);
                }

                // Reply reference of this message: getKeyPem() is the name, getSalt() the file id,
                // getIv() the file name, getAlgorithm() the type, getSecret() the text.
                final Credential credential = getStorageService().getReplyRepositoryEntry(conversation.getTitle());
                if (credential != null) {
                    // Wider minimum width and 3 lines until measured.
                    holder.messageBody.setMinimumWidth(400);
                    holder.refMessageText.setLines(3);
                    holder.replyArea.setVisibility(View.VISIBLE);
                    holder.refMessageName.setText(credential.getKeyPem());

                    String url = credential.getSalt();
                    if (StringUtils.isNotBlank(url)) {
                        if (downloadEnabled && contactIds != null && contactIds.contains(credential.getAlgorithm())) {
                            TalkFragment.this.loadImage(url, credential.getIv(), holder.refFileThumbnail);
                            holder.refMessageText.setVisibility(View.GONE);
                            holder.refFileThumbnail.setVisibility(View.VISIBLE);
                        } else {
                            holder.refMessageText.setText(credential.getIv());
                            holder.refMessageText.setVisibility(View.VISIBLE);
                            holder.refFileThumbnail.setVisibility(View.GONE);
                        }
                    } else {
                        String text = credential.getSecret();

                        // emoji
                        Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), text, "xsmall");

                        // keywords
                        if (highlightPattern != null) {
                            spannable = StringUtils.highlightPattern(spannable, highlightPattern);
                        }
                        holder.refMessageText.setText(spannable);
                        holder.refMessageText.setVisibility(View.VISIBLE);
                        holder.refFileThumbnail.setVisibility(View.GONE);
                    }
                    if (holder.refMessageText.getVisibility() == View.VISIBLE) {
                        // Posted after layout: 1 or 2 lines shrink to fit, else 3.
                        holder.refMessageText.post(new Runnable() {
                            @Override
                            public void run() {
                                int lineCount = holder.refMessageText.getLineCount();
                                if (lineCount > 0 && lineCount < 3) {
                                    holder.refMessageText.setLines(lineCount);
                                } else {
                                    holder.refMessageText.setLines(3);
                                }
                            }
                        });
                    }

                    // A tap shows the referenced message after 300 ms when connected.
                    holder.replyArea.setOnClickListener(new ClickGuardAltListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    KeyboardUtils.hideKeyboard(getActivity());

                                    NetworkStatus.State state = getNetworkState();
                                    if (state != NetworkStatus.State.SERVER_CONNECTED) {
                                        return;
                                    }
                                    showReferenceMessage(talkJid, credential);
                                }
                            }, 300L);
                        }
                    });
                } else {
                    // Without a reference the width resets and the area hides.
                    holder.messageBody.setMinimumWidth(0);
                    holder.replyArea.setVisibility(View.GONE);
                }
            }

            // Previews from an earlier bind are removed.
            if (holder.openGraphListParent != null) {
                holder.openGraphListParent.removeAllViews();
                holder.openGraphListParent.setVisibility(View.GONE);
            }

            // Translation views are hidden; the text branch shows them again when due.
            if (holder.translationParent != null && holder.translationButton != null) {
                holder.translationParent.setVisibility(View.GONE);
                holder.translationProgressBar.setVisibility(View.GONE);
                holder.translationIndent.setVisibility(View.GONE);
                holder.translationButton.setVisibility(View.GONE);
            }

            // A new uuid makes fetches started for an earlier bind skip this holder.
            final UUID previewId = holder.messageUuid = UUID.randomUUID();

            final String code = conversation.getReceiver();
            final String filePath = conversation.getStatus();
            final String mimeType = conversation.getColor();
            final String stampId = conversation.getPayload();
            boolean shouldShowLink;
            boolean showsImage;

            // Stamp row: cached image or a download; without a stamp id the text is an emoticon
            // code.
            if (MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(mimeType)) {
                holder.imageViewParent.setVisibility(View.VISIBLE);
                holder.myselfProgressBar.setVisibility(View.VISIBLE);
                holder.imageContent.setVisibility(View.GONE);
                holder.stampContent.setVisibility(View.GONE);
                holder.messageBody.setVisibility(View.GONE);

                if (conversation.getSummary().equals(getLoginId())) {
                    holder.imageViewParent.setGravity(Gravity.END);
                } else {
                    holder.imageViewParent.setGravity(Gravity.START);
                }

                if (StringUtils.isNotBlank(stampId)) {
                    byte[] bytes = getNotificationService().getCachedStamp(stampId);
                    if (bytes != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        holder.stampContent.setImageBitmap(bitmap);
                        ViewGroup.LayoutParams layoutParams = holder.imageViewParent.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.stampContent.setLayoutParams(layoutParams);
                        holder.stampContent.setVisibility(View.VISIBLE);
                        holder.myselfProgressBar.setVisibility(View.GONE);
                    } else {
                        loadStampImage(stampId, holder.imageViewParent);
                    }
                } else {
                    // Emoticon
                    int resourceId = Emoticons.getResourceId(displayName.toString());
                    holder.stampContent.setImageResource(resourceId);
                    ViewGroup.LayoutParams layoutParams = holder.imageViewParent.getLayoutParams();
                    layoutParams.width = getActivity().getResources().getDimensionPixelSize(R.dimen.emoticon_stamp_size);
                    layoutParams.height = layoutParams.width;
                    holder.stampContent.setLayoutParams(layoutParams);
                    holder.stampContent.setVisibility(View.VISIBLE);
                    holder.myselfProgressBar.setVisibility(View.GONE);
                }
                shouldShowLink = false;
                showsImage = false;

            } else if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(filePath)) {
                // File row: receiver and status are the file id and name.
                if (autoLoad) {
                    if (CollectionUtils.isEmpty(contactIds)) {
                        contactIds = getNetworkService().getAllowedDomains();
                    }
                    MimeTypeUtils.MimeType type = MimeTypeUtils.getMimeTypeByExtension(filePath);
                    // Inline image: the cached uri when its file exists, else a download with
                    // progress.
                    if (downloadEnabled && contactIds != null && contactIds.contains(mimeType)) {
                        holder.imageViewParent.setVisibility(View.VISIBLE);
                        holder.myselfProgressBar.setVisibility(View.VISIBLE);
                        holder.imageContent.setVisibility(View.GONE);
                        holder.stampContent.setVisibility(View.GONE);
                        holder.messageBody.setVisibility(View.GONE);

                        if (conversation.getSummary().equals(getLoginId())) {
                            holder.imageViewParent.setGravity(Gravity.END);
                        } else {
                            holder.imageViewParent.setGravity(Gravity.START);
                        }
                        String localPath = downloadPaths.get(code);
                        boolean file_missing = true;

                        if (localPath != null) {
                            String path = Uri.parse(localPath).getPath();
                            if (new File(path).exists()) {
                                showImageFile(holder.imageViewParent, holder.imageContent, localPath);
                                holder.imageViewParent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                holder.imageContent.setVisibility(View.VISIBLE);
                                file_missing = false;
                            }
                        }

                        if (file_missing) {
                            loadImageWithProgress(code, filePath, holder.imageViewParent);
                        }
                        shouldShowLink = false;
                        showsImage = true;
                    } else if ((contactIds != null && contactIds.contains(mimeType))
                            || MimeTypeUtils.MimeType.TEXT_PLAIN.equals(type)
                            || MimeTypeUtils.MimeType.PDF.equals(type)
                            || MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(mimeType) && getDeviceService().isPresenceSyncEnabled()) {
                        // Files that can be previewed show a link-styled name.
                        displayName = Html.fromHtml("<a href=\"\">" + TextUtils.htmlEncode(filePath) + "</>");
                        showsImage = false;
                        shouldShowLink = true;
                    } else {
                        // Other files show the plain name.
                        shouldShowLink = false;
                        showsImage = false;
                        displayName = filePath;
                    }
                } else {
                    shouldShowLink = false;
                    showsImage = false;
                    displayName = filePath;
                }
                // Highlighting applies to whichever name was chosen.
                if (highlightPattern != null && displayName != null) {
                    Spannable spannable = StringUtils.highlightPattern(new SpannableStringBuilder().append(displayName), highlightPattern);
                    holder.messageText.setText(spannable);
                } else {
                    holder.messageText.setText(displayName);
                }
            } else {
                // Blank text shows the image area with a spinner.
                if (StringUtils.isBlank(displayName)) {
                    if (conversation.getSummary().equals(getLoginId())) {
                        holder.imageViewParent.setGravity(Gravity.END);
                    } else {
                        holder.imageViewParent.setGravity(Gravity.START);
                    }
                    holder.imageViewParent.setVisibility(View.VISIBLE);
                    holder.myselfProgressBar.setVisibility(View.VISIBLE);
                    holder.messageBody.setVisibility(View.GONE);
                    holder.imageContent.setVisibility(View.GONE);
                    holder.stampContent.setVisibility(View.GONE);
                } else if (pinned) {
                    holder.messageText.setText(displayName);
                } else {
                    Spannable spannable;
                    // TEXT_PLAIN messages skip emoticon styling.
                    if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(conversation.getColor())) {
                        spannable = new SpannableStringBuilder().append(displayName);
                    } else {
                        spannable = EmoticonHelper.applyEmoticons(getActivity(), displayName, "medium");
                    }
                    // Url previews come from the caches or a fetch, each at its url's position.
                    if (settingFragment.isImagePreviewEnabled() || settingFragment.isLinkPreviewEnabled()) {
                        int index = 0;
                        for (String word : getRegistrationService().extractUrls(spannable, settingFragment.getPattern())) {
                            if (gifCache.containsKey(word)) {
                                if (gifCache.get(word)) {
                                    Document document = getRegistrationService().findUrlPreview(word);
                                    addOpenGraphPreview(document, holder.openGraphListParent, index, false);
                                }
                            } else if (gifLoaded.containsKey(word)) {
                                if (gifLoaded.get(word)) {
                                    Document document = getRegistrationService().findUrlPreview(word);
                                    boolean isGif = document.getTitle().matches(".*image/gif.*");
                                    addUrlImagePreview(document, holder.openGraphListParent, index, false, isGif);
                                }
                            } else {
                                loadHolderPreviews(word, holder, index, previewId);
                            }
                            index++;
                        }
                    }

                    // apply mention spans
                    List<Person> persons = getStorageService().getAttachments(conversation.getTitle());
                    if (!CollectionUtils.isEmpty(persons)) {
                        spannable = applyMentionSpans(getContext(), spannable, persons);
                    }

                    spannable = StringUtils.linkify(getContext(), spannable, holder.messageText);

                    if (highlightPattern != null) {
                        spannable = StringUtils.highlightPattern(spannable, highlightPattern);
                    }

                    holder.messageText.setText(spannable);
                    holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());

                    // offer a translation for messages from others in a detected foreign language
                    if (holder.translationParent != null && holder.translationButton != null
                            && !conversation.getSummary().equals(getLoginId()) && conversation.getIcon() != null
                            && canReply && hasGroupOwner && !language.equals(conversation.getIcon())
                            && !conversation.getIcon().equals("undetectable")) {
                        // A stored translation from getUrl() is shown; none shows the translate
                        // button.
                        String translatedDisplayName = conversation.getUrl();
                        if (translatedDisplayName != null) {
                            holder.translationParent.setVisibility(View.VISIBLE);
                            holder.translationIndent.setVisibility(View.VISIBLE);
                            Spannable translated;
                            if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(conversation.getColor())) {
                                translated = new SpannableStringBuilder().append(translatedDisplayName);
                            } else {
                                translated = EmoticonHelper.applyEmoticons(getActivity(), translatedDisplayName, "medium");
                            }
                            holder.translationText.setText(translated);
                            holder.translationText.setVisibility(View.VISIBLE);
                        } else {
                            holder.translationButton.setVisibility(View.VISIBLE);
                            holder.translationButton.setOnClickListener(new TranslateClickListener(MessageAdapter.this, holder, conversation));
                        }
                    }
                }
                shouldShowLink = false;
                showsImage = false;
            }

            Date date = conversation.getCreatedAt();
            String timeText = dateFormatter.format2(date);
            holder.timestamp.setText(timeText);

            // Send status comes from getUnreadCount().
            SendStatus status = SendStatus.toSendStatus(conversation.getUnreadCount());

            if (holder.messageInfo != null) {
                if (conversation.getSummary().equals(getLoginId())) {
                    holder.messageInfo.setGravity(Gravity.END);
                } else {
                    holder.messageInfo.setGravity(Gravity.START);
                }
            }

            if (holder.senderName != null) {
                // Own messages show the label after delivery, with the read text when muted.
                if (conversation.getSummary().equals(getLoginId())) {
                    if (SendStatus.SUCCEEDED == status) {
                        holder.senderName.setVisibility(View.VISIBLE);
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                    boolean muted = conversation.isMuted();
                    if (muted) {
                        holder.senderName.setText(R.string.message_read);
                    } else {
                        holder.senderName.setText(null);
                    }
                } else {
                    holder.senderName.setVisibility(View.GONE);
                }
            }

            ProgressBar progressBar = holder.myselfProgressBar;
            if (progressBar != null) {
                // Progress is shown while sending.
                if (SendStatus.SENDING == status) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            ImageView failedIcon = holder.resendIcon;
            if (failedIcon != null) {
                // On failure the resend icon tags the message and opens the context menu.
                if (SendStatus.FAILED == status) {
                    failedIcon.setVisibility(View.VISIBLE);
                    holder.resendIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.resendIcon.setTag(R.id.TAG_KEY_RESEND_MESSAGE, conversation);
                            getActivity().openContextMenu(holder.resendIcon);
                        }
                    });
                } else {
                    failedIcon.setVisibility(View.GONE);
                }
                // Long clicks are enabled only for delivered messages.
                if (SendStatus.SUCCEEDED == status) {
                    holder.messageText.setLongClickable(true);
                    holder.imageContent.setLongClickable(true);
                    holder.stampContent.setLongClickable(true);
                } else {
                    holder.messageText.setLongClickable(false);
                    holder.imageContent.setLongClickable(false);
                    holder.stampContent.setLongClickable(false);
                }
            }

            TextView timeView = holder.timestamp;
            if (timeView != null) {
                if (SendStatus.SUCCEEDED == status) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.GONE);
                }
            }

            // Interactive types get no tag icon; others show the tag or tagged icon, both opening
            // the tagging screen.
            if (holder.tagIcon != null && holder.taggedIcon != null) {
                switch (MimeTypeUtils.MimeType.getByValue(conversation.getColor())) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_DROP_DOWN_BUTTON:
                    case TEXT_CAROUSEL:
                    case TEXT_STAMP:
                        holder.tagIcon.setVisibility(View.GONE);
                        holder.taggedIcon.setVisibility(View.GONE);
                        break;
                    default:
                        final List choices = getCacheService().getTaggedMessageList(conversation.getTitle());
                        if (choices.size() == 0) {
                            holder.taggedIcon.setVisibility(View.GONE);
                            holder.tagIcon.setVisibility(View.VISIBLE);
                            holder.tagIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSelectionList(conversation.getTitle(), choices);
                                }
                            });
                        } else {
                            holder.tagIcon.setVisibility(View.GONE);
                            holder.taggedIcon.setVisibility(View.VISIBLE);
                            holder.taggedIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSelectionList(conversation.getTitle(), choices);
                                }
                            });
                        }
                        break;
                }
            }

            if (!pinned) {
                // Images open the preview; the tags feed onCreateContextMenu.
                if (showsImage) {
                    holder.imageContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showStampPreview(code, filePath, mimeType);
                        }
                    });
                    holder.imageContent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                } else {
                    if (shouldShowLink) {
                        holder.messageText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showStampPreview(code, filePath, mimeType);
                            }
                        });
                    }
                    holder.messageText.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                    holder.replyArea.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                    holder.stampContent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                }

                // Button types take full width; others wrap.
                ViewGroup.LayoutParams layoutParams = holder.messageBody.getLayoutParams();
                switch (MimeTypeUtils.MimeType.getByValue(conversation.getColor())) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_DROP_DOWN_BUTTON:
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.messageBody.setLayoutParams(layoutParams);
                        holder.buttonArea.setVisibility(View.VISIBLE);
                        addSpinnerRow(holder.buttonArea, holder.spinner, conversation.getColor(), conversation.getTitle());
                        break;
                    default:
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.messageBody.setLayoutParams(layoutParams);
                        holder.buttonArea.setVisibility(View.GONE);
                        break;
                }

                // Carousel rows get their panel list; others drop the adapter.
                switch (MimeTypeUtils.MimeType.getByValue(conversation.getColor())) {
                    case TEXT_CAROUSEL:
                        setupRecyclerView(holder.carouselArea, conversation.getTitle());
                        holder.carouselArea.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.carouselArea.setVisibility(View.GONE);
                        holder.carouselArea.setAdapter(null);
                        break;
                }

                // Context menus for delivered messages; the resend icon is registered for every
                // status.
                if (SendStatus.SUCCEEDED == status) {
                    registerForContextMenu(holder.messageText);
                    registerForContextMenu(holder.replyArea);
                    registerForContextMenu(holder.translationText);
                    registerForContextMenu(holder.imageContent);
                    registerForContextMenu(holder.stampContent);
                }
                registerForContextMenu(holder.resendIcon);
            }
        }

        /**
         * Holder whose views depend on the layout; the system layout leaves most fields null.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder {

            public TextView messageText;
            public ConstraintLayout replyArea;
            public TextView refMessageName;
            public TextView refMessageText;
            public ImageView refFileThumbnail;
            public LinearLayout translationParent;
            public TextView translationButton;
            public ProgressBar translationProgressBar;
            public LinearLayout translationIndent;
            public TextView translationText;
            public TextView timestamp;
            public TextView senderName;
            public ImageView tagIcon;
            public ImageView taggedIcon;
            public ProgressBar myselfProgressBar;
            public ImageView resendIcon;
            public RoundedImageView imageContent;
            public ImageView stampContent;
            public LinearLayout messageBody;
            public LinearLayout messageParent;
            public LinearLayout imageViewParent;
            public LinearLayout openGraphListParent;
            public ImageView avatarIcon;
            public ImageView avatarIconRight;
            public LinearLayout messageInfo;
            public LinearLayout buttonArea;
            public CustomSpinner spinner;
            public View newMessagesBorderline;
            public RecyclerView carouselArea;

            /**
             * Uuid of the current bind, compared by preview fetches.
             */
            public UUID messageUuid;

            /**
             * itemViewType here is the layout id passed by onCreateViewHolder, not the adapter
             * view type.
             */
            public MessageViewHolder(View itemView, int itemViewType) {
                super(itemView);

                switch (itemViewType) {
                    case R.layout.row_message:
                        newMessagesBorderline = itemView.findViewById(R.id.new_messages_borderline);
                        imageViewParent = (LinearLayout) itemView.findViewById(R.id.imageViewParent);
                        messageParent = (LinearLayout) itemView.findViewById(R.id.messageParent);
                        messageBody = (LinearLayout) itemView.findViewById(R.id.messageBody);
                        messageText = (TextView) itemView.findViewById(R.id.rowMessageText);
                        replyArea = (ConstraintLayout) itemView.findViewById(R.id.replyArea);
                        refMessageName = (TextView) itemView.findViewById(R.id.rowRefMessageName);
                        refMessageText = (TextView) itemView.findViewById(R.id.rowRefMessageText);
                        refFileThumbnail = (ImageView) itemView.findViewById(R.id.rowRefFileThumbnail);
                        translationParent = (LinearLayout) itemView.findViewById(R.id.rowTranslationParent);
                        translationButton = (TextView) itemView.findViewById(R.id.rowTranslationButton);
                        translationProgressBar = (ProgressBar) itemView.findViewById(R.id.translationProgressBar);
                        translationIndent = (LinearLayout) itemView.findViewById(R.id.rowTranslationIndent);
                        translationText = (TextView) itemView.findViewById(R.id.rowTranslationText);
                        timestamp = (TextView) itemView.findViewById(R.id.rowMessageTimestamp);
                        senderName = (TextView) itemView.findViewById(R.id.rowMessageName);
                        tagIcon = (ImageView)  itemView.findViewById(R.id.rowTagIcon);
                        taggedIcon = (ImageView)  itemView.findViewById(R.id.rowTaggedIcon);
                        myselfProgressBar = (ProgressBar)  itemView.findViewById(R.id.rowSucMessageMyselfProgressBar);
                        resendIcon = (ImageView)  itemView.findViewById(R.id.rowResendIcon);
                        imageContent = (RoundedImageView) itemView.findViewById(R.id.imageViewContent);
                        stampContent = (ImageView) itemView.findViewById(R.id.stampViewContent);
                        openGraphListParent = (LinearLayout) itemView.findViewById(R.id.openGraphListParent);
                        avatarIcon = (ImageView) itemView.findViewById(R.id.avatarIcon);
                        avatarIconRight = (ImageView) itemView.findViewById(R.id.avatarIconRight);
                        messageInfo = (LinearLayout) itemView.findViewById(R.id.rowMessageInfo);
                        buttonArea = (LinearLayout) itemView.findViewById(R.id.buttonArea);
                        spinner = (CustomSpinner) itemView.findViewById(R.id.spinner);
                        carouselArea = (RecyclerView)  itemView.findViewById(R.id.carouselArea);
                        break;

                    case R.layout.row_message_system:
                        // System rows set these to null; fields not named here keep their default
                        // null.
                        newMessagesBorderline = null;
                        messageParent = null;
                        imageViewParent = null;
                        messageBody = null;
                        messageText = (TextView) itemView.findViewById(R.id.rowMessageSystemMessage);
                        replyArea = null;
                        refMessageName = null;
                        refMessageText = null;
                        translationParent = null;
                        translationButton = null;
                        timestamp = (TextView) itemView.findViewById(R.id.rowMessageSystemTimestamp);
                        tagIcon = null;
                        taggedIcon = null;
                        myselfProgressBar = null;
                        resendIcon = null;
                        senderName = null;
                        openGraphListParent = null;
                        avatarIcon = null;
                        avatarIconRight = null;
                        messageInfo = null;
                        buttonArea = null;
                        spinner = null;
                        break;
                }
            }
        }

        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // メッセージタイプに応じてレイアウトを切り替える
            MessageViewHolder messageViewHolder;
            View messageView;
            // resId is passed to the holder to pick which views to bind.
            int resId = R.layout.row_message_system;
            if (viewType == MessageViewItem.Type.SYSTEM_MESSAGE.getValue()) {
                resId = R.layout.row_message_system;
                messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_system, parent, false);
            } else {
                resId = R.layout.row_message;
                messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false);
            }
            messageViewHolder = new MessageViewHolder(messageView, resId);
            return messageViewHolder;
        }
}
    private ConstraintLayout bottomPanel;
    private TabLayoutMediator bottomTabMediator;
    private ConstraintLayout stampPanel;
    private String selectedStampSetId;
    private ImageButton stampButton;
    private TabLayoutMediator menuTabMediator;
    private RelativeLayout headerLayout;
    private String talkName;
    private String targetMessageId;
    private boolean keyboardVisible;
    private boolean panelVisible;
    private Animation panelAnimation;
    String selectedText;
    private boolean stampPanelShown = false;
    private boolean initialized = false;
    private boolean firstLoad = true;
    private HashMap<String, HashMap<UUID, LinearLayout>> previewLayouts = new HashMap<>();
    private boolean paused;
}
