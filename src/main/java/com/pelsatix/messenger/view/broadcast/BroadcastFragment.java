/*
 * Shows one broadcast subject's messages with a compose box, an emoticon panel and inline link or
 * image previews, and sends new messages to that subject. On each resume it restores the draft and
 * preview settings, then loads the latest messages: stored messages are listed at once from the
 * saved cursor, and a summary fetch then updates the cursor and whether older pages exist, which
 * scrolling to the top requests. A send first passes a usage-time check that can warn or block
 * through dialogs, then local validation, then an async send that refreshes the list or puts the
 * text back. Previews are resolved per URL while rows bind; rows asking for the same URL share one
 * fetch, and each row's UUID lets late results skip rows that were rebound. The keyboard listener,
 * pendingEmoticonOpen and shouldScrollToEnd decide when the emoticon panel opens and whether list
 * updates scroll to the end.
 */
package com.pelsatix.messenger.view.broadcast;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Chat;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Event;
import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Response.UseTimeMessage;
import com.pelsatix.messenger.service.BroadcastDisabledException;
import com.pelsatix.messenger.service.BroadcastSummary;
import com.pelsatix.messenger.service.EmoticonNotEnabledException;
import com.pelsatix.messenger.service.MessageForbiddenWordException;
import com.pelsatix.messenger.service.MessageMaxLengthException;
import com.pelsatix.messenger.service.NoBroadcastReceiverException;
import com.pelsatix.messenger.service.SucDisabledException;
import com.pelsatix.messenger.smack.service.BroadcastNotFoundException;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.CustomButton;
import com.pelsatix.messenger.view.CustomEditText;
import com.pelsatix.messenger.view.Emoticons;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.emoticon.EmoticonPagerAdapter;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.dialog.MessageDialog;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ClipboardHelper;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SafeTextWatcher;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements the keyboard visibility listener so that an emoticon panel requested while the soft
 * keyboard is up opens only after the keyboard has closed; the listener is added in onResume and
 * removed in onPause.
 */
public final class BroadcastFragment extends BaseFragment2 implements KeyboardEventLinearLayout.OnKeyboardVisibilityListener {
    private static final TaggedLogger LOG = TaggedLogger.forClass(BroadcastFragment.class);

    /**
     * Text of the view a context menu was last built for, keyed by view id; onContextItemSelected
     * reads the entry for R.id.rowMessageText, so it copies whichever such view opened a menu most
     * recently.
     */
    private final HashMap<Integer, String> contextMenuTexts = new HashMap<>();

    private ConstraintLayout emoticonArea;
    private ViewPager2 emoticonPager;
    private ImageButton switchKeyboardButton;
    private TabLayout emoticonTabLayout;
    private KeyboardEventLinearLayout keyboardLayout;
    private CustomEditText inputEditText;
    private CustomButton sendButton;

    private static final String ARG_SUBJECT_OID = "subjectOid";

    /**
     * Read from the arguments in onViewCreated and passed to every account service call, so each
     * load, send and count targets this one subject.
     */
    private long subjectOid;

    private static final String FETCH_LATEST_MESSAGES_KEY = "fetchLatestMessages";
    private ThrottleGuard refreshTimer;
    private static final int REFRESH_INTERVAL_SECONDS = 60;

    private ViewPreference broadcastIdStore;
    /**
     * Paging position from the last summary fetch. appendMessages passes it to getMessages to pick
     * the stored messages to list, and loadPastMessages passes it to fetch the next older page.
     * Before each latest load it is restored from broadcastIdStore.
     */
    private String cursor;

    private static final int PAGE_SIZE = 60;

    /**
     * Offset handed to getMessagesLimited on the failure paths, so the list still shows stored
     * messages when a fetch fails; set in onViewCreated from getPollInterval.
     */
    private int initialMessageCount;

    private int recipientCount;

    private View latestLoadingArea;
    private View pastLoadingArea;
    // Flag to load previous messages.
    private boolean hasMoreMessages = true;

    /**
     * Half the display width in pixels, recomputed on every resume; it caps preview image sizes,
     * sets the decode sample target and is passed to loadUrlPreview.
     */
    private int halfScreenWidth;

    private static final String SIZE_SMALL_NAME = "small";
    private static final String SIZE_MEDIUM_NAME = "medium";

    private LinearLayout inputArea;

    private String draftKey;

    private TalkDateFormatter dateFormatter;

    /**
     * Kept current by onKeyboardShown and onKeyboardHidden. When the emoticon button is pressed
     * while this is true, pendingEmoticonOpen is set and the panel opens in onKeyboardHidden
     * instead of at once.
     */
    private boolean isKeyboardShown = false;
    private boolean pendingEmoticonOpen = false;

    /**
     * Recomputed on every scroll event and copied into shouldScrollToEnd just before the input or
     * the emoticon panel changes the layout, so the list stays pinned to the end only if the user
     * was already there.
     */
    private boolean isAtBottom;

    private MessageAdapter messageAdapter = new MessageAdapter();

    /**
     * Per-URL preview outcomes, reloaded from the contact list service on each resume and filled
     * in by fetchOpenGraphMetadata. A URL present as a key was already classified: true shows the
     * stored preview, false shows nothing and starts no new fetch. A URL absent from both maps
     * triggers a fetch.
     */
    private HashMap<String, Boolean> textHtmlLinkResults = new HashMap<>();
    private HashMap<String, Boolean> imageUrlResults = new HashMap<>();

    /**
     * Rows waiting for a URL's preview, keyed by URL and then by the UUID the row held when it
     * asked. A row rebound since then has a new UUID, so its entry is skipped when the result
     * arrives.
     */
    private HashMap<String, HashMap<UUID, BroadcastRowHolder>> pendingOpenGraphCallbacks = new HashMap<>();
    /**
     * URLs whose preview fetch is running, so several rows binding the same URL start only one
     * request; each URL is removed by its task's completion listener.
     */
    private HashSet<String> inFlightUrls = new HashSet<>();
    private InlineMediaSettings userSettings;

    private int openGraphImageSize;
    private int openGraphFaviconSize;

    private static final long DEBOUNCE_DELAY_MS = 300;

    /**
     * Number of characters insertEmoticon moves the cursor past the old selection start: with a
     * selection starting at 3, the cursor lands at 8.
     */
    private static final int EMOTICON_LENGTH = 5;

    private static final int INITIAL_COUNT = 0;

    // A flag that indicates to be scrolled to end when the next list update occurs.
    private boolean shouldScrollToEnd;

    private boolean isLoadingPastMessages = false;
    /**
     * Starts true, which keeps onScroll from requesting older pages. The latest-load completion
     * and the broadcast-info failure path set it false, and only then can scrolling to the top
     * page backwards.
     */
    private boolean hasLatestLoaded = true;

    /**
     * Puts the subject id into the arguments bundle, where onViewCreated reads it back; fragment
     * arguments are kept when the system recreates the fragment.
     */
    public static BroadcastFragment newInstance(long subjectOid) {
        Bundle args = new Bundle();
        args.putLong(ARG_SUBJECT_OID, subjectOid);

        BroadcastFragment fragment = new BroadcastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout and wires the input field, the send button and the emoticon panel.
     * keyboardLayout is looked up in the hosting activity rather than in the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_broadcast, container, false);
        keyboardLayout = getActivity().findViewById(R.id.layoutBase);
        inputEditText = view.findViewById(R.id.inputBroadcastMessage);
        // Pointing left and right focus back at the field keeps directional navigation from moving
        // focus out of it.
        inputEditText.setNextFocusLeftId(R.id.inputBroadcastMessage);
        inputEditText.setNextFocusRightId(R.id.inputBroadcastMessage);
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Store whether the list should be scrolled to the end based on whether it is currently scrolled to the end.
                shouldScrollToEnd = isAtBottom;
                // Touching the field brings up the keyboard, so the emoticon panel is hidden;
                // returning false lets the field still handle the touch and place the cursor.
                hideEmoticonArea();
                return false;
            }
        });
        inputEditText.addTextChangedListener(new SafeTextWatcher() {
            @Override
            protected void onTextChangedDistinct(CharSequence s, int start, int before, int count) {
                // Store whether the list should be scrolled to the end based on whether it is currently scrolled to the end.
                shouldScrollToEnd = isAtBottom;
                // The send button is enabled only when the trimmed text is non-empty, so typing
                // just spaces leaves it disabled.
                updateSendButton(s.toString());
            }
        });

        sendButton = view.findViewById(R.id.buttonSendBroadcastMessage);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new ClickGuardListener() {

            @Override
            public void onGuardedClick(View v) {
                // The button is disabled at once so no second send starts while the usage-time
                // check runs. On error the button is re-enabled from the current text; on success
                // sendMessage runs and clears the field.
                Drawable sendDisable = getContext().getDrawable(R.drawable.ic_send_unavailable);
                sendButton.setBackground(sendDisable);
                sendButton.setEnabled(false);
                sendWithUseTimeCheck(new RestCallback() {
                    @Override
                    public void onComplete() {
                        // The text is read when the check completes, not at click time, so edits
                        // made while the check ran are included.
                        sendMessage(inputEditText.getText().toString());
                    }

                    @Override
                    public void onError() {
                        updateSendButton(inputEditText.getText().toString());
                    }
                });
            }
        });

        // Lets the root view take focus when created, instead of the input field.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        initEmoticonArea(inflater, container, view);

        // Pixel sizes passed to loadUrlPreview for the preview image and the favicon.
        openGraphImageSize = getResources().getDimensionPixelSize(R.dimen.open_graph_image_size);
        openGraphFaviconSize = getResources().getDimensionPixelSize(R.dimen.open_graph_favicon_size);

        latestLoadingArea = view.findViewById(R.id.latestMessageLoadingArea);
        pastLoadingArea = view.findViewById(R.id.pastObjectLoadingArea);

        inputArea = view.findViewById(R.id.inputBroadcastArea);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs for every menu item, even one ClickGuard rejects, so the panel and keyboard close
        // whenever the menu is used.
        closeEmoticonArea();

        if (ClickGuard.allowClick()) {

            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                // Pops back to the SubjectListFragment entry; flag 0 pops the entries above it and
                // leaves that entry on the stack.
                getActivity().getSupportFragmentManager().popBackStack(SubjectListFragment.class.getName(), 0);
                return true;
            } else if (itemId == R.id.subjectShowUsers) {
                // After opening the user list the method falls through and returns the superclass
                // result instead of true.
                showUserList();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back callback is enabled only while this fragment is visible and is disabled again
        // in onPause, so back presses reach it only while this screen is shown.
        if (isVisible()) {
            // Enable the back-press callback.
            backPressCallback.setEnabled(true);
        }
        // Rebuilt on every resume, so row timestamps are formatted against fresh day boundaries.
        dateFormatter = new TalkDateFormatter(getActivity());
        dateFormatter.updateBoundaries();

        keyboardLayout.addListener(this);

        Display display = getActivity().getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Example: a display 1080 pixels wide gives 540.
        halfScreenWidth = size.x / 2;

        refreshHeaderAndMessages();

        // Restores the draft saved in onPause under draftKey and re-applies small emoticon spans;
        // an empty draft leaves the field as it is.
        String messageBody = getMessageService().loadDraft(draftKey);

        if (StringUtils.isNotEmpty(messageBody)) {
            Spannable emoticonString = EmoticonHelper.applyEmoticons(getActivity(), messageBody, SIZE_SMALL_NAME);
            inputEditText.setText(emoticonString, TextView.BufferType.EDITABLE);
        }

        // Settings and both preview maps are reloaded on every resume; createItemView reads them
        // each time a row binds.
        userSettings = getSyncService().loadSettings();
        textHtmlLinkResults = getContactListService().getDisabledUrlPreviews(userSettings);
        imageUrlResults = getContactListService().getEnabledUrlPreviews(userSettings);

    }

    @Override
    public void onKeyboardShown() {
        isKeyboardShown = true;
    }

    @Override
    public void onKeyboardHidden() {
        // The keyboard closing changes the list height, so the list is scrolled (if
        // shouldScrollToEnd is set); a pending panel request from the emoticon button is honoured
        // here and then cleared.
        scrollToBottom();
        if (pendingEmoticonOpen) {
            showEmoticonArea();
            pendingEmoticonOpen = false;
        }
        isKeyboardShown = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the keyboard listener added in onResume and saves the current text as the draft
        // that onResume restores.
        keyboardLayout.removeListener(this);
        getMessageService().saveDraft(draftKey, inputEditText.getText().toString());

        backPressCallback.setEnabled(false);
    }

    @Override
    protected void onPasswordDismissed() {

        try {
            getDeviceService().requireBroadcastEnabled();
            getNetworkService().checkSucEnabled();
        } catch (Exception e) {
            if (e instanceof BroadcastDisabledException || e instanceof SucDisabledException) {
                showSettingsScreen();
                return;
            }
        }
        hideEmoticonArea();
        // Re-runs initEmoticonArea so the panel follows the current emoticon setting and the tab
        // mediator is rebuilt, then starts loadBroadcastInfo.
        initEmoticonArea(getLayoutInflater(), (ViewGroup) getActivity().getWindow().getDecorView().findViewById(R.id.DetectableKeyboardEventBroadcastLinearLayout), getView());
        loadBroadcastInfo();
    }

    /**
     * Syncs the subject in the background, then updates the header, input and latest messages; on
     * failure it falls back to the stored messages.
     */
    private void loadBroadcastInfo() {
        getAsyncManager().submitRunnable(() -> getAccountService().syncSubject(subjectOid))
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // A pinned subject shows the removed-broadcast error and pops the screen,
                        // yet the calls below still run.
                        if (getAccountService().getSubject(subjectOid).isPinned()) {
                            getSession();
                        }
                        updateRecipientCount();
                        refreshInputText();
                        loadLatestMessages();
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable throwable) {
                        latestLoadingArea.setVisibility(View.GONE);
                        // Clearing this allows older pages to load on scroll even though the sync
                        // failed, and the stored messages from initialMessageCount are shown
                        // instead.
                        hasLatestLoaded = false;
                        updateRecipientCount();
                        appendMessagesFrom(initialMessageCount);
                        scrollToBottom();
                    }
                });
    }

    /**
     * Shows the removed-broadcast error and leaves the screen through the back-stack pop in
     * showToast.
     */
    public void getSession() {
        showToast(R.string.toast_error_broadcast_removed);
    }

    /**
     * Created in onCreate and bound to this fragment's lifecycle; onResume enables it and onPause
     * disables it.
     */
    private OnBackPressedCallback backPressCallback;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        subjectOid = arguments.getLong(ARG_SUBJECT_OID);

        // Offset used on the failure paths to list stored messages when a fetch fails.
        initialMessageCount = getNetworkService().getPollInterval();

        // Example: subject 42 gives "broadcast#42". refreshTimer and broadcastIdStore share this
        // name, so each subject keeps its own stored state.
        String throttleName = "broadcast" + "#" + subjectOid;

        refreshTimer = new ThrottleGuard(getAppContainer(), throttleName);
        // Sets a 60-second duration under the fetch key.
        refreshTimer.setDuration(FETCH_LATEST_MESSAGES_KEY, REFRESH_INTERVAL_SECONDS);

        // Stores the paging cursor per subject; loadLatestMessages writes it and
        // updateBroadcastIdFromStore reads it back.
        broadcastIdStore = new ViewPreference(getAppContainer(), throttleName);
        Chat chat = getAccountService().getSubject(subjectOid);
        // The chat title serves as the draft key and is also passed to the usage-time check in
        // sendWithUseTimeCheck.
        draftKey = chat.getTitle();

        getSupportActionBarCompat().setTitle(chat.getSubtitle());
        // Shows a count of 0 until updateRecipientCount puts in the real number.
        getSupportActionBarCompat().setSubtitle(getString(R.string.message_broadcast_group_user_count, 0));

        setListAdapter(messageAdapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end of list.
                isAtBottom = totalItemCount == (firstVisibleItem + visibleItemCount);

                // Load more messages.
                if (!hasLatestLoaded && !isLoadingPastMessages && hasMoreMessages && firstVisibleItem == 0) {

                    isLoadingPastMessages = true;
                    pastLoadingArea.setVisibility(View.VISIBLE);
                    loadPastMessages();
                }
            }
        });

    }

    /**
     * Used on each resume to update the recipient count, re-set the input text and start a
     * latest-message load.
     */
    private void refreshHeaderAndMessages() {
        updateRecipientCount();
        refreshInputText();
        loadLatestMessages();
    }

    /**
     * Shows the stored messages at once from the restored cursor, then fetches a summary that
     * moves the cursor and refreshes the list again.
     */
    private void loadLatestMessages() {

        // Reset to true on each latest load; the summary result or the failure path then sets the
        // real value.
        hasMoreMessages = true;
        updateBroadcastIdFromStore();
        refreshMessages();
        getAsyncManager().submit(() -> getAccountService().getBroadcastSummary(subjectOid))
                .addResultListener(new ResultListener<BroadcastSummary>() {

                    @Override
                    public void onResult(BroadcastSummary response) {

                        // Example: 60 fetched of 150 in total leaves older messages to page in, so
                        // this becomes true.
                        hasMoreMessages = response.getFetchedCount() < response.getTotalCount();
                        cursor = response.getCursor();
                        // The new cursor is saved so the next resume's updateBroadcastIdFromStore
                        // starts from it.
                        broadcastIdStore.setString(cursor);
                        refreshMessages();
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable throwable) {
                        // On failure, paging stays possible only if a cursor exists. A not-found
                        // result is silent; other errors go to the default handler.
                        hasMoreMessages = (cursor != null);
                        if (!(throwable instanceof NotFoundRestException)) {
                            super.handleError(throwable);
                        }
                    }
                })
                .addCompletionListener(new FragmentResumedCallback(this) {

                    @Override
                    protected void onResumed() {
                        // Runs only once the fragment is resumed; hiding the spinner and clearing
                        // hasLatestLoaded lets scrolling to the top load older pages.
                        latestLoadingArea.setVisibility(View.GONE);
                        hasLatestLoaded = false;
                    }
                });
    }

    private void loadPastMessages() {

        // Asks for the page before the current cursor; the result moves the cursor further back.
        getAsyncManager().submit(() -> getAccountService().getBroadcastSummary(subjectOid, cursor))
                .addResultListener(new ResultListener<BroadcastSummary>() {

                    @Override
                    public void onResult(BroadcastSummary response) {
                        hasMoreMessages = response.getFetchedCount() < response.getTotalCount();
                        cursor = response.getCursor();
                        appendMessages();
                        // Keeps the same message in view after older rows are added above it: with
                        // 60 fetched and the first visible position at 0, the list selects
                        // position 60.
                        setListSelection(response.getFetchedCount());

                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {

                    @Override
                    protected void handleError(Throwable throwable) {
                        // Show the messages even when an error occurs.
                        int beforeCount = messageAdapter.getCount();
                        // Shows more stored messages past those already listed. Paging stays on
                        // only if the error was not a not-found result and the count grew, e.g. 60
                        // before and 90 after keeps it on and moves the selection by 30.
                        appendMessagesFrom(initialMessageCount + beforeCount);
                        int afterCount = messageAdapter.getCount();

                        hasMoreMessages = !(throwable instanceof NotFoundRestException) && beforeCount != afterCount;
                        setListSelection(afterCount - beforeCount);

                    }
                })
                .addCompletionListener(new FragmentResumedCallback(this) {

                    @Override
                    protected void onResumed() {
                        // Clearing isLoadingPastMessages here, after the result or failure
                        // handling, is what lets onScroll request the next page.
                        pastLoadingArea.setVisibility(View.GONE);
                        isLoadingPastMessages = false;
                    }
                });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only text views have their text recorded; the text is kept so the copy action can use it
        // after the menu closes.
        if (v instanceof TextView) {
            String text = ((TextView) v).getText()
                    .toString();
            contextMenuTexts.put(v.getId(), text);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.rowMessageText) {
            // Copies the text recorded when the menu for that message view was built.
            String text = contextMenuTexts.get(R.id.rowMessageText);
            ClipboardHelper.copyTextToClipboard(text, getContext());
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When back is pressed with the emoticon panel open, the panel closes; otherwise the stack
        // pops to the subject list.
        backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isEmoticonAreaVisible()) {
                    closeEmoticonArea();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack(SubjectListFragment.class.getName(), 0);
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Clears items added before this one, so only the broadcast menu is shown.
        menu.clear();
        // Add menu items
        menuInflater.inflate(R.menu.broadcast, menu);
    }

    /**
     * The views are looked up even when emoticons are disabled, so the hide and visibility checks
     * can use them; in that case the toggle button is hidden and no pager or listeners are set up.
     */
    private void initEmoticonArea(LayoutInflater inflater, ViewGroup container, View view) {
        emoticonArea = view.findViewById(R.id.emoticonArea);
        emoticonPager = view.findViewById(R.id.viewPagerEmoticon);
        emoticonTabLayout = view.findViewById(R.id.emoticonTab);
        switchKeyboardButton = view.findViewById(R.id.buttonSwitchKeyboard);
        if (!getDeviceService().isEmoticonEnabled()) {
            switchKeyboardButton.setVisibility(View.GONE);
            return;
        }
        switchKeyboardButton.setVisibility(View.VISIBLE);

        EmoticonPagerAdapter.OnEmoticonSelectedListener emoticonSelectedListener = new EmoticonPagerAdapter.OnEmoticonSelectedListener() {
            @Override
            public void onEmoticonSelected(String emoticonString) {
                insertEmoticon(emoticonString);
            }
        };

        EmoticonPagerAdapter emoticonPagerAdapter = new EmoticonPagerAdapter(getContext(), emoticonSelectedListener);
        emoticonPager.setAdapter(emoticonPagerAdapter);

        // Detaching the previous mediator keeps a re-run of this method from leaving two mediators
        // on the same tab layout and pager.
        if (emoticonTabMediator != null) {
            emoticonTabMediator.detach();
        }
        emoticonTabMediator = new TabLayoutMediator(emoticonTabLayout, emoticonPager, (tab, position) -> {
            // Each tab gets a custom view whose icon comes from the adapter for that page
            // position.
            View tabView = getLayoutInflater().inflate(R.layout.pager_stamp_tab, null);
            ImageView icon = tabView.findViewById(R.id.icon);
            icon.setImageResource(emoticonPagerAdapter.getIconResource(position));
            tab.setCustomView(tabView);
        });
        emoticonTabMediator.attach();

        FrameLayout deleteButton = view.findViewById(R.id.selectInputDeleteArea);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a key-down for KEYCODE_DEL is sent, so the field deletes at the cursor as a
                // hardware backspace would.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                inputEditText.dispatchKeyEvent(event);
            }
        });

        switchKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the panel is open, it switches back to the keyboard. Otherwise it opens the
                // panel, at once if the keyboard is down, or by closing the keyboard and letting
                // onKeyboardHidden open it.
                if (isEmoticonAreaVisible()) {
                    shouldScrollToEnd = isAtBottom;
                    switchKeyboardButton.setImageResource(R.drawable.ic_emoticon);
                    hideEmoticonArea();
                    KeyboardUtils.showKeyboard(getActivity());
                    inputEditText.requestFocus();
                } else {
                    shouldScrollToEnd = isAtBottom;
                    // If isKeyboardShown is set, the area is not opened directly. The keyboard is
                    // closed first and the open is deferred to onKeyboardHidden through
                    // pendingEmoticonOpen.
                    if (!isKeyboardShown) {
                        showEmoticonArea();
                    } else {
                        // Open the emoticon area once the keyboard has been hidden.
                        pendingEmoticonOpen = true;
                        closeEmoticonArea();
                    }
                }
            }
        });
    }

    /**
     * Replaces the selection with the emoticon code, redraws the whole text with small emoticon
     * spans, then puts the cursor just past the inserted code, since setText drops the old
     * selection.
     */
    private void insertEmoticon(String emoticon) {
        int start = inputEditText.getSelectionStart();
        int end = inputEditText.getSelectionEnd();
        Editable editable = inputEditText.getText();
        editable.replace(start, end, emoticon);

        Spannable emoticonString = EmoticonHelper.applyEmoticons(getActivity(), editable.toString(), SIZE_SMALL_NAME);
        inputEditText.setText(emoticonString);

        inputEditText.setSelection(start + EMOTICON_LENGTH);
        inputEditText.requestFocus();

    }

    /**
     * Binds stored events to message rows: text or stamp content, timestamp, link previews and the
     * copy context menu. Row views and holders are reused, so each bind clears leftover preview
     * views first.
     */
    private final class MessageAdapter extends ItemListAdapter<Event> {

        @Override
        protected View createItemView(int position, Event item, View itemView, ViewGroup parent) {
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.row_message, parent, false);
            }

            // The holder is looked up for the reused view, so fields set by an earlier bind may
            // still be present.
            BroadcastRowHolder holder = BroadcastRowHolder.getHolder(getActivity(), itemView);

            CharSequence messageBody = item.getExtra();
            Date timestamp = item.getModifiedAt();

            String formattedDate = dateFormatter.format2(timestamp);

            holder.messageBody.setGravity(Gravity.BOTTOM | Gravity.END);

            // Plain-text events are shown without conversion; any other code gets medium emoticon
            // spans.
            Spannable messageText = MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(item.getCode()) ?
                    new SpannableStringBuilder().append(messageBody) :
                    EmoticonHelper.applyEmoticons(getActivity(), messageBody, SIZE_MEDIUM_NAME);

            // A stamp event is shown as an image picked by its body text, sized to a square of
            // emoticon_stamp_size, with the text view hidden.
            if (MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(item.getCode())) {

                holder.messageBody.setVisibility(View.GONE);
                holder.imageParent.setVisibility(View.VISIBLE);

                holder.imageParent.setGravity(Gravity.END);

                holder.progressBar.setVisibility(View.VISIBLE);
                holder.stampView.setVisibility(View.GONE);

                int imageResId = Emoticons.getResourceId(messageBody.toString());

                holder.stampView.setImageResource(imageResId);

                ViewGroup.LayoutParams params = holder.imageParent.getLayoutParams();
                // imageParent's layout params are set to a square of emoticon_stamp_size and the
                // same params object is also given to stampView.
                params.height = params.width = getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.emoticon_stamp_size);
                holder.stampView.setLayoutParams(params);

                holder.stampView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            } else {

                messageText = MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(item.getCode()) ?
                        new SpannableStringBuilder().append(messageBody) :
                        EmoticonHelper.applyEmoticons(getActivity(), messageBody, SIZE_MEDIUM_NAME);

                holder.messageBody.setVisibility(View.VISIBLE);
                holder.imageParent.setVisibility(View.GONE);
            }
            // Release reused views.
            if (holder.openGraphList != null) {
                // Preview views from the message this row showed before are removed, so previews
                // never pile up across binds.
                holder.openGraphList.removeAllViews();
                holder.openGraphList.setVisibility(View.GONE);
            }

            // A fresh UUID on each bind lets fetchOpenGraphMetadata skip results meant for this
            // row's earlier message.
            holder.uuid = UUID.randomUUID();

            if (userSettings.isImagePreviewEnabled() || userSettings.isLinkPreviewEnabled()) {
                int index = 0;

                // The index counts every extracted URL, shown or not, so each preview is inserted
                // at its URL's position in the message.
                for (String url : getContactListService().extractUrls(messageText, userSettings.getPattern())) {

                    // The first map handles URLs already known as pages, the second those known as
                    // images; only true entries show a stored preview, without animation. Unknown
                    // URLs are fetched.
                    if (textHtmlLinkResults.containsKey(url)) {
                        if (textHtmlLinkResults.get(url)) {
                            Document openGraph = getContactListService().findUrlPreview(url);
                            showOpenGraphCard(openGraph, holder, index, false);
                        }
                    } else if (imageUrlResults.containsKey(url)) {
                        if (imageUrlResults.get(url)) {
                            Document imgDoc = getContactListService().findUrlPreview(url);
                            // GIF detection reads the content type kept in the stored document's
                            // title.
                            boolean isGif = imgDoc.getTitle()
                                    .matches(".*image/gif.*");
                            showUrlImage(imgDoc, holder, index, false, isGif);
                        }
                    } else {
                        fetchOpenGraphMetadata(url, holder, index, holder.uuid);
                    }
                    ++index;
                }
            }

            // Links are made clickable after URL extraction, which ran on the unlinked text.
            messageText = StringUtils.linkify(getContext(), messageText, holder.messageText);

            holder.messageText.setText(messageText);
            holder.timestamp.setText(formattedDate);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeEmoticonArea();
                }
            });

            // Registering on each bind is what lets a long press on a message open the copy menu.
            BroadcastFragment.this.registerForContextMenu(holder.messageText);

            return itemView;
        }
    }

    private void updateBroadcastIdFromStore() {
        // A missing stored value leaves the cursor as it is.
        Metric response = broadcastIdStore.getSetting();
        if (response != null) {
            cursor = response.getCode();
        }
    }

    private void refreshMessages() {
        // Lists the stored messages for the current cursor, then scrolls to the end if
        // shouldScrollToEnd is set.
        appendMessages();
        scrollToBottom();
    }

    private void sendMessage(String message) {
        // The field is cleared first; every failure path below puts the text back.
        inputEditText.setText(null);

        final String text = StringUtils.trim(message);

        // With only spaces typed, the trimmed text is empty, so an error is shown and the field is
        // reset to that empty text.
        if (StringUtils.isEmpty(text)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_broadcast_message_empty);
            inputEditText.setText(new SpannableStringBuilder().append(text));
            return;
        }

        // The restored text gets emoticon spans only when it holds emoticons, so a rejected
        // message looks the same as typed.
        Spannable emoticonedString = EmoticonHelper.containsEmoticon(text) ?
                EmoticonHelper.applyEmoticons(getActivity(), text, SIZE_SMALL_NAME) :
                new SpannableStringBuilder().append(text);

        try {
            // Length, forbidden-word and emoticon checks run before any network call; each failure
            // shows its message and restores the text.
            getDeviceService().validateMessage(text);
        } catch (MessageMaxLengthException e) {
            // The error message includes the maximum length carried by the exception.
            String errorMessage = getString(R.string.toast_error_message_max_length, e.getMaxLength());
            ToastUtils.show(getActivity(), errorMessage);
            inputEditText.setText(emoticonedString);
            return;
        } catch (MessageForbiddenWordException e) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_forbidden_word);
            inputEditText.setText(emoticonedString);
            return;
        } catch (EmoticonNotEnabledException e) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_emoticon_not_enabled);
            inputEditText.setText(emoticonedString);
            return;
        }

        getAsyncManager().submitRunnable(() -> {
            getAccountService().sendMessage(subjectOid, text);
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                // On success the list is reloaded from storage and scrolled if it was at the end.
                refreshMessages();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                if (throwable instanceof NoBroadcastReceiverException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_broadcast_no_recipient);
                } else if (throwable instanceof XMPPNotAuthorizedException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                } else if (throwable instanceof BroadcastNotFoundException) {
                    // A subject that no longer exists shows the removed-broadcast error and leaves
                    // the screen.
                    getSession();
                } else {
                    super.handleError(throwable);
                }
                // Every failure restores the trimmed text with emoticon spans, so the user can
                // resend.
                Spannable pastedText = EmoticonHelper.applyEmoticons(getActivity(), text, SIZE_SMALL_NAME);
                inputEditText.setText(pastedText);
            }
        });

    }

    private void showSettingsScreen() {
        // Shown when broadcast or SUC is disabled after the password dialog closes; replaces the
        // content through MainActivity.
        TalkListFragment talkListFragment = TalkListFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(talkListFragment, 2);
    }

    private void scrollToBottom() {
        final ListView list = getListView();
        // Posting waits until the list has laid out its new rows. Nothing scrolls unless the list
        // is on screen and shouldScrollToEnd is set; position getCount() is one past the last row.
        list.post(new Runnable() {
            @Override
            public void run() {
                if (list.isShown()) {
                    // Check if the list should be scrolled down with the flag.
                    if (shouldScrollToEnd) {
                        list.setSelection(messageAdapter.getCount());
                    }
                }
            }
        });
    }

    private void setListSelection(int offset) {
        ListView list = getListView();
        // Example: an offset of 30 with the first visible position at 2 selects position 32.
        list.setSelection(offset + list.getFirstVisiblePosition());
    }

    private void appendMessagesFrom(int offset) {
        // Used on the failure paths: lists stored messages from the offset instead of from the
        // cursor.
        messageAdapter.setItems(getAccountService().getMessagesLimited(subjectOid, offset));
    }

    private void appendMessages() {
        // Replaces all adapter items with the stored messages for the current cursor.
        messageAdapter.setItems(getAccountService().getMessages(subjectOid, cursor));
    }


    private void refreshInputText() {
        // Re-applies the field's current text to itself.
        inputEditText.setText(inputEditText.getText());

    }

    private void updateSendButton(String topicMessage) {
        // Only the trimmed length counts, so "  " disables the button while " a " enables it.
        if (StringUtils.trim(topicMessage).length() == 0) {
            Drawable sendDisable = getContext().getDrawable(R.drawable.ic_send_unavailable);
            sendButton.setBackground(sendDisable);
            sendButton.setEnabled(false);
        } else {
            Drawable sendEnable = getContext().getDrawable(R.drawable.ic_send_available);
            sendButton.setBackground(sendEnable);
            sendButton.setEnabled(true);
        }
    }

    private void closeEmoticonArea() {
        // Hides both keyboard and panel; menu actions, row taps and the back press use this.
        KeyboardUtils.hideKeyboard(getActivity());
        hideEmoticonArea();
    }

    private boolean isEmoticonAreaVisible() {
        // The pager is null until initEmoticonArea has run, which counts as hidden.
        if (this.emoticonPager == null) {
            return false;
        }
        return this.emoticonPager.getVisibility() == View.VISIBLE;
    }

    private void hideEmoticonArea() {
        // The null checks let this run before initEmoticonArea has found the views; the toggle
        // icon always goes back to the emoticon glyph.
        if (emoticonArea != null) {
            emoticonArea.setVisibility(View.GONE);
            emoticonPager.setVisibility(View.GONE);
            emoticonTabLayout.setVisibility(View.GONE);
        }
        if (switchKeyboardButton != null) {
            switchKeyboardButton.setImageResource(R.drawable.ic_emoticon);
        }

    }

    /**
     * Shows the panel and switches the toggle to the keyboard icon. The scroll waits
     * DEBOUNCE_DELAY_MS (300 ms) so it runs after the panel has taken its space.
     */
    private void showEmoticonArea() {
        emoticonArea.setVisibility(View.VISIBLE);
        emoticonPager.setVisibility(View.VISIBLE);
        emoticonTabLayout.setVisibility(View.VISIBLE);
        switchKeyboardButton.setImageResource(R.drawable.keyboard);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldScrollToEnd) {
                    scrollToBottom();
                }
            }

        }, DEBOUNCE_DELAY_MS);
    }

    private void showUserList() {
        // Syncs the subject first so the pinned check and the user list read fresh data; the
        // completion handling runs once the fragment is resumed.
        getAsyncManager().submitRunnable(() -> {
            getAccountService().syncSubject(this.subjectOid);

        }).addCompletionListener(new FragmentResumedCallback(BroadcastFragment.this) {
            @Override
            protected void onResumed() {
                // A pinned subject shows the removed-broadcast error and leaves the screen instead
                // of opening the user list.
                if (getAccountService().getSubject(subjectOid).isPinned()) {
                    getSession();
                    return;
                }
                SubjectUserFragment fragment = SubjectUserFragment.newInstance(subjectOid);

                ((MainActivity) getActivity()).showFragment(fragment, 1);

            }
        });
    }

    private void updateRecipientCount() {
        // Counts the subject's users from the account service and writes, e.g., a count of 12 into
        // the action bar subtitle.
        recipientCount = getAccountService().countSubjectUsers(subjectOid);
        String header = getString(R.string.message_broadcast_group_user_count, recipientCount);
        getSupportActionBarCompat().setSubtitle(header);
    }

    private TabLayoutMediator emoticonTabMediator;

    private void showToast(int resId) {
        // Every error shown here also pops the back stack, leaving this screen.
        ToastUtils.showError(getActivity(), resId);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Runs a storage service call with draftKey on the io scheduler and delivers the outcome on
     * the main thread. Success calls restCallback.onComplete, which sends the message.
     */
    private void sendWithUseTimeCheck(RestCallback restCallback) {
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getStorageService().registerPushToken(draftKey);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                restCallback.onComplete();
            }

            @Override
            public void onError(Throwable error) {
                // The callback's onError runs first, re-enabling the send button, before the error
                // is inspected.
                restCallback.onError();
                if (error instanceof RestErrorException) {
                    // Only 403 responses carry a usage-time message; other statuses and other
                    // errors go to the default observer handling.
                    HttpStatus status = ((RestErrorException) error).getHttpStatus();
                    switch (status) {
                        case FORBIDDEN:
                            try {
                                String response = ((RestErrorException) error).getErrorResponseString();
                                ObjectMapper mapper = new ObjectMapper();
                                // The error body is read as JSON into UseTimeMessage; a parse
                                // failure is logged and a generic error toast is shown.
                                UseTimeMessage message = mapper.readValue(response, UseTimeMessage.class);
                                switch (message.getEnumType()) {
                                    // A warning shows a confirm dialog whose send button completes
                                    // the original callback, so the message goes out anyway.
                                    case WARNING:
                                        showConfirmDialog(new RestCallback() {
                                            @Override
                                            public void onComplete() {
                                                restCallback.onComplete();
                                            }

                                            @Override
                                            public void onError() {

                                            }
                                        }, message.getError()
                                                .getMessage());
                                        return;
                                    // An error shows an alert dialog only; the message is not
                                    // sent.
                                    case ERROR:
                                        showAlertDialog(message.getError()
                                                .getMessage());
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

    private void showConfirmDialog(RestCallback restCallback, CharSequence message) {
        // The dialog is kept in loadingView so its action can dismiss it. The negative button,
        // labelled as send, dismisses it and runs the callback's onComplete.
        loadingView = new ConfirmDialog(getActivity(), message);
        ((ConfirmDialog) loadingView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                loadingView.dismiss2();
                restCallback.onComplete();
                return null;
            }
        }, R.string.button_send_message);
        ((ConfirmDialog) loadingView).show2();
    }

    private void showAlertDialog(CharSequence message) {
        // Shows the blocking message as the dialog title with a close button that only dismisses
        // it.
        loadingView = new MessageDialog(getMainActivity());
        ((MessageDialog) loadingView).setTitle(message);
        ((MessageDialog) loadingView).setNegativeAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                loadingView.dismiss2();
                return null;
            }
        }, R.string.button_close);
        ((MessageDialog) loadingView).show();
    }

    // OpenGraph methods
    private void fetchOpenGraphMetadata(final String url, final BroadcastRowHolder holder, final int index, UUID uuid) {
        // Registers the row as waiting for the URL's preview and starts a fetch only if none is
        // already running; empty URLs are ignored.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The per-URL map keeps every waiting row, so rows asking while a fetch is running still
        // get its result.
        HashMap<UUID, BroadcastRowHolder> pendingCallbacks = pendingOpenGraphCallbacks.get(url);
        if (pendingCallbacks == null) {
            pendingCallbacks = new HashMap<>();
        }
        pendingCallbacks.put(uuid, holder);
        pendingOpenGraphCallbacks.put(url, pendingCallbacks);

        // Another row already started this URL's fetch; the result handler will serve this row
        // too.
        if (inFlightUrls.contains(url)) {
            return;
        }

        inFlightUrls.add(url);

        getAsyncManager().submit(new Callable<Document>() {
            @Override
            public Document call() throws Exception {
                // Connectivity is checked in the background task and passed to loadUrlPreview as
                // the offline flag.
                ConnectivityManager connManager = SystemServices.getConnectivityManager(getActivity());
                boolean isOffline = connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo()
                        .isConnected();

                Document document = getContactListService().loadUrlPreview(url, openGraphImageSize, openGraphFaviconSize, halfScreenWidth, isOffline);

                return document;
            }

        }).addResultListener(new ResultListener<Document>() {
            @Override
            public void onResult(Document document) {

                // A null document or one with no content type in its title is dropped, as is a
                // result with no waiting rows.
                if (document == null) {
                    return;
                }
                String contentType = document.getTitle();

                if (StringUtils.isEmpty(contentType)) {
                    return;
                }

                HashMap<UUID, BroadcastRowHolder> pendingCallbacks = pendingOpenGraphCallbacks.get(url);

                if (pendingCallbacks == null || pendingCallbacks.size() <= 0) {
                    return;
                }

                // Each waiting row whose UUID still matches gets the preview; the outcome is
                // recorded per URL, so later binds take it from the maps without fetching again.
                for (HashMap.Entry<UUID, BroadcastRowHolder> entry : pendingCallbacks.entrySet()) {

                    BroadcastRowHolder entryHolder = entry.getValue();

                    // Skip rows that have been reused for another message.
                    if (!entry.getKey()
                            .equals(entryHolder.uuid)) {
                        continue;
                    }

                    // PNG and JPEG results become animated image previews when isUrlCached allows
                    // it; HTML becomes a card; GIF becomes an animated GIF preview. Any other
                    // content type records nothing.
                    if (contentType.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                        if (isUrlCached(url, true)) {
                            showUrlImage(document, entryHolder, index, true, false);
                            imageUrlResults.put(url, true);

                        } else {
                            imageUrlResults.put(url, false);
                        }

                    } else if (contentType.matches(".*text/html.*")) {
                        if (isUrlCached(url, false)) {
                            showOpenGraphCard(document, entryHolder, index, true);
                            textHtmlLinkResults.put(url, true);
                        } else {
                            textHtmlLinkResults.put(url, false);
                        }
                    } else if (contentType.matches(".*image/gif.*")) {
                        if (isUrlCached(url, true)) {
                            showUrlImage(document, entryHolder, index, true, true);
                            imageUrlResults.put(url, true);

                        } else {
                            imageUrlResults.put(url, false);
                        }
                    }
                }
                // Clearing the waiting rows once served stops them from being served again by a
                // later fetch for this URL.
                pendingCallbacks.clear();
                pendingOpenGraphCallbacks.put(url, pendingCallbacks);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                // Failures are only logged; no toast is shown for a missing preview.
                LOG.error("Could not download metadata.", throwable);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                // Dropping the URL from the in-flight set lets a later bind fetch it again if no
                // outcome was recorded.
                inFlightUrls.remove(url);
            }
        });

    }

    private void showOpenGraphCard(Document metaTags, final BroadcastRowHolder holder, final int index, boolean shouldAnimate) {
        // A card needs both an author and a language value, shown as title and site name; without
        // either nothing is added.
        if (metaTags == null || StringUtils.isEmpty(metaTags.getAuthor()) || StringUtils.isEmpty(metaTags.getLanguage())) {
            return;
        }

        final LinearLayout openGraphList = holder.openGraphList;

        final View row = getLayoutInflater().inflate(R.layout.row_open_graph, null);

        // Inserts at the URL's index when that slot exists, otherwise appends: with two children,
        // index 1 inserts between them and index 3 appends.
        if (openGraphList.getChildCount() > index) {
            openGraphList.addView(row, index);
        } else {
            openGraphList.addView(row);
        }
        openGraphList.setVisibility(View.VISIBLE);

        final LinearLayout openGraphParent = row.findViewById(R.id.openGraphParent);
        final View openGraphImageParent = row.findViewById(R.id.openGraphImageView);
        final ImageView openGraphImage = row.findViewById(R.id.openGraphImage);
        final ImageView openGraphFavicon = row.findViewById(R.id.openGraphFavicon);
        final TextView openGraphTitle = row.findViewById(R.id.openGraphTitle);
        openGraphTitle.setText(metaTags.getAuthor());

        if (StringUtils.isEmpty(metaTags.getSummary())) {
            View openGraphDescription = row.findViewById(R.id.openGraphDescription);
            openGraphDescription.setVisibility(View.GONE);
        } else {
            final TextView openGraphDescription = row.findViewById(R.id.openGraphDescription);
            openGraphDescription.setText(metaTags.getSummary());
        }

        final TextView openGraphSiteName = row.findViewById(R.id.openGraphSiteName);
        openGraphSiteName.setText(metaTags.getLanguage());
        final Document document = metaTags;

        openGraphParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // The document's uid is opened as a browsable link when the card is tapped.
                i.setData(Uri.parse(document.getUid()));
                startActivity(i);
            }
        });

        // The thumbnail bytes fill the card image and the content bytes fill the favicon; an empty
        // or missing array hides that view.
        byte[] imageData = document.getThumbnail();
        if (imageData != null && imageData.length > 0) {
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            openGraphImage.setImageBitmap(imageBitmap);
            openGraphImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            openGraphImageParent.setVisibility(View.VISIBLE);
        } else {
            openGraphImageParent.setVisibility(View.GONE);
        }

        byte[] faviconData = document.getContent();
        if (faviconData != null && faviconData.length > 0) {
            Bitmap faviconBitmap = BitmapFactory.decodeByteArray(faviconData, 0, faviconData.length);
            openGraphFavicon.setImageBitmap(faviconBitmap);
            openGraphFavicon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            openGraphFavicon.setVisibility(View.VISIBLE);
        } else {
            openGraphFavicon.setVisibility(View.GONE);
        }

        openGraphParent.setVisibility(View.VISIBLE);

        if (shouldAnimate) {
            // Fresh results grow the card from height 0 to open_graph_image_size over 100 ms;
            // previews taken from the maps appear at once.
            openGraphParent.getLayoutParams().height = 0;
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) getResources().getDimension(R.dimen.open_graph_image_size));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.LayoutParams childLayoutParams = openGraphParent.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    childLayoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                    openGraphParent.setLayoutParams(childLayoutParams);
                }
            });
            valueAnimator.setDuration(ANIMATION_DURATION_MS)
                    .start();
        }

    }

    private static final int ANIMATION_DURATION_MS = 100;

    /**
     * Adds an image or GIF preview at the URL's position, sizes it with fitImageSize and opens the
     * document's uid on tap.
     */
    private void showUrlImage(final Document imgDoc, BroadcastRowHolder holder, final int index, boolean shouldAnimate, boolean isGif) {
        ViewGroup urlImageParent;
        ImageView urlImage;
        GifImageView gifImageView;
        int imageHeight;

        final LinearLayout openGraphList = holder.openGraphList;
        openGraphList.setVisibility(View.VISIBLE);

        urlImageParent = (ViewGroup) getLayoutInflater().inflate(R.layout.row_url_image, null);
        urlImageParent.setVisibility(View.VISIBLE);

        if (openGraphList.getChildCount() > index) {
            openGraphList.addView(urlImageParent, index);
        } else {
            openGraphList.addView(urlImageParent);
        }

        urlImage = urlImageParent.findViewById(R.id.urlImage);
        gifImageView = urlImageParent.findViewById(R.id.gifImageView);

        if (isGif) {
            try {
                // The GIF is built from the thumbnail bytes; if decoding fails it logs and returns
                // before the click listener and animation are set.
                GifDrawable gifFromBytes = new GifDrawable(imgDoc.getThumbnail());
                gifImageView.setImageDrawable(gifFromBytes);
                gifImageView.setVisibility(View.VISIBLE);
                int gifWidth = gifFromBytes.getIntrinsicWidth();
                int gifHeight = gifFromBytes.getIntrinsicHeight();
                fitImageSize(gifWidth, gifHeight, gifImageView);
                imageHeight = gifImageView.getLayoutParams().height;
            } catch (IOException e) {
                LOG.error("Could not convert gif image to drawable.", e);
                return;
            }

        } else {
            // The bitmap is decoded with halfScreenWidth as its sampling target, then fitImageSize
            // sets the final view size.
            Bitmap bitmap = BitmapUtils.decodeSampledBytes(imgDoc.getThumbnail(), halfScreenWidth);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            urlImage.setImageBitmap(bitmap);
            urlImage.setVisibility(View.VISIBLE);
            fitImageSize(width, height, urlImage);
            imageHeight = urlImage.getLayoutParams().height;
        }

        urlImageParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(imgDoc.getUid()));
                startActivity(i);
            }
        });

        if (shouldAnimate) {
            // The animation target adds a border on each side: a 270-pixel image with a 2-pixel
            // border grows to 274.
            imageHeight += getResources().getDimensionPixelSize(R.dimen.open_graph_border) * 2;
            final View urlImageView = urlImageParent.findViewById(R.id.urlImageParent);
            urlImageView.getLayoutParams().height = 0;
            ValueAnimator valueAnimator;
            valueAnimator = ValueAnimator.ofInt(0, imageHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.LayoutParams childLayoutParams = urlImageView.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    childLayoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                    urlImageView.setLayoutParams(childLayoutParams);
                }
            });
            valueAnimator.setDuration(ANIMATION_DURATION_MS)
                    .start();
        }
    }

    // Scales small images up to the fixed size and large images down to half the screen width.
    private void fitImageSize(int width, int height, ImageView imageView) {

        // Floor in pixels below which both sides count as small.
        int fixedSize = 60;

        int boundSize;
        int imageSize = halfScreenWidth;

        // Images neither small nor wider or taller than half the screen are shown at twice their
        // size: 100 by 50 becomes 200 by 100.
        int finalImageWidthPx = width * 2;
        int finalImageHeightPx = height * 2;

        // Small images are scaled so the shorter side reaches 60: 30 by 20 becomes 90 by 60.
        if (width < fixedSize && height < fixedSize) {
            if (width > height) {
                boundSize = fixedSize;
                finalImageWidthPx = width * boundSize / height;
                finalImageHeightPx = boundSize;
            } else {
                boundSize = fixedSize;
                finalImageHeightPx = height * boundSize / width;
                finalImageWidthPx = boundSize;
            }
        } else if (width > imageSize && height > imageSize) {
            // When both sides exceed half the screen, the longer side is set to it: with 540, a
            // 1080 by 720 image becomes 540 by 360.
            if (width > height) {
                boundSize = imageSize;
                finalImageHeightPx = height * boundSize / width;
                finalImageWidthPx = boundSize;
            } else {
                boundSize = imageSize;
                finalImageWidthPx = width * boundSize / height;
                finalImageHeightPx = boundSize;
            }
        } else {
            // When only one side exceeds half the screen, that side is capped: with 540, 600 by
            // 300 becomes 540 by 270.
            if (width > imageSize) {
                boundSize = imageSize;
                finalImageHeightPx = height * boundSize / width;
                finalImageWidthPx = boundSize;
            } else if (height > imageSize) {
                boundSize = imageSize;
                finalImageWidthPx = width * boundSize / height;
                finalImageHeightPx = boundSize;
            }
        }

        // Integer division can round a side to 0, so each side is kept at least 1 pixel.
        if (finalImageWidthPx <= 0) {
            finalImageWidthPx = 1;
        }
        if (finalImageHeightPx <= 0) {
            finalImageHeightPx = 1;
        }

        ViewGroup.LayoutParams l = imageView.getLayoutParams();
        l.width = finalImageWidthPx;
        l.height = finalImageHeightPx;
        imageView.setLayoutParams(l);

    }

    private boolean isUrlCached(String url, boolean isImage) {
        // Asks the contact list service whether a preview for this URL and kind is allowed under
        // the current settings; the answer decides whether the fetched preview is shown and
        // recorded as true.
        return getContactListService().isPreviewAllowed(userSettings, url, isImage);
    }
}
