/*
 * Shows the user's talks in a paged RecyclerView with pull-to-refresh, per-row presence icons,
 * unread badges and swipe actions for pin, push and hide, plus a floating menu to start a new SUC
 * talk or a room. Rows come from the sync service: loadTalks runs a page query or a since-date
 * query on the async queue and hands the list to TalkAdapter, and on a refresh it first syncs
 * profile versions and publishes presences for the loaded talks. Scrolling near the end calls
 * loadMoreTalks, which syncs older talks from the server and moves lastTalkDate back before
 * reloading; pull-to-refresh calls refreshTalks. The fragment registers its talk, message and
 * presence listeners in onResume and removes them in onPause, and most talk events just reload the
 * list. onStart handles one pending launch request from the app preferences: a destination talk, a
 * media code or Lom key, or shared text.
 */
package com.pelsatix.messenger.view.talklist;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.swipe.SwipeLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Member;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.NotificationState;
import com.pelsatix.messenger.dao.SyncRecord;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.RestTimeoutException;
import com.pelsatix.messenger.rest.json.Response.PublishPresences;
import com.pelsatix.messenger.service.BooleanHolder;
import com.pelsatix.messenger.service.LomService;
import com.pelsatix.messenger.service.MessageCheckpoint;
import com.pelsatix.messenger.service.MucCreateNotEnabledException;
import com.pelsatix.messenger.service.MucDisabledException;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.service.MucNotEnabledException;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.SucDisabledException;
import com.pelsatix.messenger.service.TalkService;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.BadgeHelper;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorCallback;
import com.pelsatix.messenger.view.PresenceResources;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.base.WebPageFragment;
import com.pelsatix.messenger.view.chat.AddContactFragment;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.tag.message.TagListFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingDestinationFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingMessage;
import com.pelsatix.messenger.view.fragment.muc.CreateRoomFragment;
import com.pelsatix.messenger.view.fragment.muc.MucFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.SnackbarHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;

/**
 * Acts as talk, message and presence listener at once. Only the talk-level callbacks and
 * onPresenceChanged do work. Every callback that changes the list reloads it through
 * loadTalks(false), and presence changes update a single row's icon in place.
 */
public final class TalkListFragment extends BaseFragment
        implements TalkService.TalkListener, MucMessageService.MessageListener, PresenceService.PresenceListener {

    static final TaggedLogger LOG = TaggedLogger.forClass(TalkListFragment.class);

    /**
     * Size key passed to EmoticonHelper.applyEmoticons when row bodies are rendered, so emoticons
     * in the list use the small variant.
     */
    private static final String SMALL_SIZE = "small";

    /**
     * The only adapter instance this fragment creates. TalkAdapter.setTalks notifies through this
     * field, so it must keep pointing at the adapter that is attached to talkRecyclerView.
     */
    @SuppressWarnings("convert2Lambda")
    TalkAdapter talkAdapter = new TalkAdapter();

    private RecyclerView talkRecyclerView;

    /**
     * Shown while older talks are being loaded
     */
    View loadingArea;

    /**
     * This flag is used to mark the fragment is loading older talks
     */
    private boolean loadingMore = false;

    /**
     * This flag is used to mark the talks pagination is stopped no more older talks whe can load
     */
    private boolean hasMoreTalks = true;

    /**
     * True until the first talk load has finished
     */
    private boolean firstLoad = true;

    /**
     * a cache used to calculate user date and time format
     */
    private TalkDateFormatter connectionChecker;

    /**
     * Pull-to-refresh container. The scroll listener enables it only while the first row is
     * visible. Every load path clears its spinner on success and on failure.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set up in onViewCreated with REFRESH_INTERVAL under the FETCH_LATEST_TALKS_KEY entry of the
     * TALK_LIST_KEY group.
     */
    private ThrottleGuard periodicRefresher;

    /**
     * Number of talks loaded initially; it is added to the current item count when paging older talks
     */
    private int talkCount;

    /**
     * This date represents the timestamp for the last message loaded
     * this value is used to move back in time as more messages are loaded
     */
    private Date lastTalkDate;

    /**
     * Holds chatFab and roomFab. updateFabVisibility hides the whole menu only when both buttons
     * are hidden.
     */
    private FloatingActionsMenu fabMenu;

    private FloatingActionButton chatFab;

    private FloatingActionButton roomFab;

    /**
     * Launch data read from the main activity in onStart. Each pending value is overwritten with
     * an empty string and committed before it is acted on.
     */
    private AppPreferences pendingLaunchData;

    /**
     * Maps a talk key (a row's description) to the holder most recently bound for it.
     * onBindViewHolder writes it and the async queue runnable in onPresenceChanged reads it, which
     * is why it is a synchronized map. Recycled holders can stay registered under old keys until
     * onPresenceChanged finds the mismatch and removes the entry.
     */
    Map<String, TalkRowHolder> rowsByTalkId = Collections.synchronizedMap(new androidx.collection.ArrayMap<>());

    /**
     * Group key for periodicRefresher. FETCH_LATEST_TALKS_KEY names the entry inside that group.
     */
    private static final String TALK_LIST_KEY = "talkList";

    private static final String FETCH_LATEST_TALKS_KEY = "fetchLatestTalks";

    /**
     * Duration given to periodicRefresher for the FETCH_LATEST_TALKS_KEY entry.
     */
    private static final int REFRESH_INTERVAL = 60;

    /**
     * Static, so it is shared by every instance. This class only reads it: it seeds lastTalkDate,
     * sizes the first page in loadTalks, and gives loadMoreTalks a fallback timestamp.
     */
    public static MessageCheckpoint latestTalkCursor;

    /**
     * Builds the fragment without an arguments bundle. All of its state comes from services and
     * launch preferences at run time.
     */
    public static TalkListFragment newInstance() {
        return new TalkListFragment();
    }

    /**
     * Pull-to-refresh path. It runs syncTalks on an io thread and then, on the main thread, either
     * reloads the list or only stops the spinner.
     */
    private void refreshTalks() {
        // The disposable goes to DisposableManager, so its lifetime is managed there and not by
        // this fragment.
        DisposableManager.add(Single.fromCallable(() -> getSyncService().syncTalks(TalkListFragment.this.getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<MessageCheckpoint>() {
                    @Override
                    public void onSuccess(final MessageCheckpoint cursor) {
                        // An end of 0 on the returned checkpoint means the sync produced nothing
                        // to show, so only the spinner is stopped. Any other value reloads with
                        // refresh=true, and loadTalks clears the spinner when it finishes.
                        if (cursor.getEnd() != 0) {
                            loadTalks(true);
                        } else {
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // Sync failures are not reported to the user. The spinner is simply
                        // stopped so the list stays usable.
                        swipeRefresh.setRefreshing(false);
                    }
                }));
    }

    /**
     * Paging path triggered by the scroll listener. It asks the server for talks older than a
     * reference time, then reloads the list from local storage.
     */
    private void loadMoreTalks() {
        DisposableManager.add(Single.fromCallable(() -> {
            // Reference time is chosen in order: lastTalkDate if set, else the timestamp of the
            // static latestTalkCursor, else the current time. For example, with lastTalkDate unset
            // and a cursor timestamp of 1000 ms, syncTalksSince receives 1000.
            final long offset = lastTalkDate != null ? lastTalkDate.getTime()
                    : latestTalkCursor != null && latestTalkCursor.getTimestamp() != null ? latestTalkCursor.getTimestamp().getTime()
                        : (new Date()).getTime();
            return getSyncService().syncTalksSince(getContext(), offset);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<MessageCheckpoint>() {
                    @Override
                    public void onSuccess(final MessageCheckpoint cursor) {
                        // A non-zero end means older talks arrived. The checkpoint's timestamp
                        // becomes the next reference time, and loadTalks then queries with
                        // getTalksAfter on that date.
                        if (cursor.getEnd() != 0) {
                            // Will be used as query parameter next time
                            lastTalkDate = cursor.getTimestamp();
                            loadTalks(true);
                        } else {
                            // No more older talks on the server. Nothing in this class sets
                            // hasMoreTalks back to true, so paging stays off for this instance
                            // from here on.
                            hasMoreTalks = false;
                            loadingMore = false;
                            loadingArea.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // On a failed sync, the next page is read from local storage instead. Then
                        // every loading indicator is cleared so the scroll listener can try again.
                        appendOlderTalks();
                        swipeRefresh.setRefreshing(false);
                        loadingMore = false;
                        loadingArea.setVisibility(View.GONE);
                    }
                }));
    }

    /**
     * Looks up the LomService used for the Lom-key launch path in onStart.
     */
    private LomService getChatService2() {
        return getService(LomService.class);
    }

    /**
     * Reads the next page of talks from local storage. The offset is the current row count plus
     * the initial page size. For example, 20 rows and talkCount 20 give offset 40.
     */
    private void appendOlderTalks() {
        int offset  = talkAdapter.getItemCount() + talkCount;
        final List<SyncRecord> records = getSyncService().getTalksByPage(offset);
        // An empty or null page leaves lastTalkDate and the adapter untouched. Otherwise the last
        // record's update time becomes the new reference date, and setTalks replaces the adapter's
        // list with this page.
        if (!CollectionChecks.isEmpty(records)) {
            lastTalkDate = records.get(records.size() - 1).getUpdatedAt();
            talkAdapter.setTalks(records);
        }
    }

    /**
     * Shows or hides each floating button from the current service settings. The check methods
     * signal "disabled" by throwing, so each try block records the outcome in a local flag.
     */
    private void updateFabVisibility() {
        boolean sucEnable = true;
        boolean mucEnable = true;

        try {
            getNetworkService().checkSucEnabled();
            chatFab.setVisibility(View.VISIBLE);
        } catch (SucDisabledException e) {
            chatFab.setVisibility(View.GONE);
            sucEnable = false;
        }

        // The room button needs all three checks to pass. The first one that throws hides the
        // button.
        try {
            getNetworkService().checkMucEnabled();
            getDeviceService().requireMucEnabled();
            getDeviceService().requireMucCreateEnabled();
            roomFab.setVisibility(View.VISIBLE);
        } catch (MucNotEnabledException | MucDisabledException | MucCreateNotEnabledException e) {
            roomFab.setVisibility(View.GONE);
            mucEnable = false;
        }

        // The menu stays visible if at least one of the two buttons is available.
        if (!sucEnable && !mucEnable) {
            fabMenu.setVisibility(View.GONE);
        } else {
            fabMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeats the room checks at click time, because the button's visibility was computed earlier
     * by updateFabVisibility and settings can change in between. If any check fails, a toast is
     * shown instead of the screen.
     */
    private void startRoomCreation() {
        try {
            getNetworkService().checkMucEnabled();
            getDeviceService().requireMucEnabled();
            getDeviceService().requireMucCreateEnabled();
        } catch (MucNotEnabledException | MucDisabledException | MucCreateNotEnabledException e) {
            ToastUtils.showError(getActivity(), R.string.message_room_create_disable);
            return;
        }

        // The extra argument to showFragment is passed as 1 here, as in the other detail screens
        // this class opens.
        CreateRoomFragment fragment = CreateRoomFragment.newInstance();
        getMainActivity().showFragment(fragment, 1);
    }

    /**
     * Opens the contact screen from the chat button. No SUC check is done here, unlike
     * startRoomCreation.
     */
    private void startChatCreation() {
        final AddContactFragment fragment = AddContactFragment.showNoResultMessage();
        getMainActivity().showFragment(fragment);
    }

    /**
     * After an authentication retry, both the button visibility and the list (with presence and
     * profile refresh) are rebuilt.
     */
    @Override
    protected void afterAuthRetry() {
        updateFabVisibility();
        loadTalks(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is cleared before inflating, so the talk menu replaces whatever the superclass
        // or an earlier call added instead of duplicating it.
        menu.clear();
        inflater.inflate(R.menu.talk, menu);
    }

    /**
     * Inflates the layout, wires the floating menu, the pull-to-refresh and the view references.
     * The RecyclerView itself is configured later in onViewCreated.
     */
    @SuppressWarnings("convert2Lambda")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {// NOPMD NOSONAR
        final View view = inflater.inflate(R.layout.fragment_talk, container, false);

        fabMenu = (FloatingActionsMenu) view.findViewById(R.id.talkFabMenu);

        // When the menu is expanded, a touch on the talk area only collapses it. Returning true
        // keeps that touch from reaching the list underneath.
        final FrameLayout talkArea = (FrameLayout) view.findViewById(R.id.talk_area);
        // Touching the talk area closes the expanded FAB menu and consumes the touch
        talkArea.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fabMenu.isExpanded()) {
                    fabMenu.collapse();
                    return true;
                }
                return false;
            }
        });

        // Expanding the menu dims the talk area and tints the action bar. Collapsing restores the
        // transparent overlay and the primary colour.
        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                ViewHighlighter.highlight(getActivity(), talkArea, R.color.transparency);

                getActionBar().setBackgroundDrawable(new ColorDrawable(getActivity().getColor(R.color.primary)));
            }

            @Override
            public void onMenuExpanded() {
                ViewHighlighter.highlight(getActivity(), talkArea, R.color.fab_transparency);

                getActionBar().setBackgroundDrawable(new ColorDrawable(getActivity().getColor(R.color.fab_transparency_tb)));
            }
        });

        chatFab = (FloatingActionButton) view.findViewById(R.id.buttonChat);
        chatFab.setIcon(R.drawable.ic_fab_talk_new_suc);
        // Each button starts its flow and then collapses the menu, so the overlay and action bar
        // colour are reset through onMenuCollapsed.
        chatFab.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(final View view) {
                startChatCreation();
                fabMenu.collapse();
            }
        });

        roomFab = (FloatingActionButton) view.findViewById(R.id.buttonRoom);
        roomFab.setIcon(R.drawable.ic_fab_talk_new_muc);
        roomFab.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(final View view) {
                startRoomCreation();
                fabMenu.collapse();
            }
        });

        // Visibility is computed once the buttons have been looked up. afterAuthRetry and
        // afterSessionChanged recompute it later.
        updateFabVisibility();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.light_blue_500);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The session's last timestamp is reset to 0 before refreshTalks schedules the
                // sync, so the reset is already in place when syncTalks runs on the io thread.
                getSession().setLastTimestamp(0L);

                refreshTalks();
            }
        });

        loadingArea = view.findViewById(R.id.pastObjectLoadingArea);
        // The layout manager, adapter and scroll listener are attached in onViewCreated, not here.
        talkRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        return view;
    }

    /**
     * Opens the search or tag screen. Every item, handled or not, is still passed to the
     * superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.searchTalks:
            // Shows search talks view.
            final TalkSearchFragment talkSearchFragment = TalkSearchFragment.newInstance();
            getMainActivity().showFragment(talkSearchFragment);
            break;
        case R.id.tags:
            // Shows talk tags view.
            final TagListFragment tagListFragment = TagListFragment.getSession();
            getMainActivity().showFragment(tagListFragment);
            break;
        default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes exactly the three registrations made in onResume, so no callbacks arrive while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        getSyncService().removeListener(this);
        getSettingsService().removeMessageListener(this);
        getFileService().removeListener(this);
        hideMainMenu();
    }

    /**
     * Order matters here: the date formatter must exist before loadTalks binds rows, because
     * onBindViewHolder formats each row's date with it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Collapse the FAB menu
        fabMenu.collapse();

        // Refresh the formatter used for talk timestamps.
        connectionChecker = new TalkDateFormatter(getActivity());
        connectionChecker.updateBoundaries();

        // Watch for talk changes
        getSyncService().addListener(this);
        // Watch for settings changes
        getSettingsService().addMessageListener(this);
        // Watch for presence changes
        getFileService().addListener(this);
        // Load/refresh current talk list
        loadTalks(true);
    }

    /**
     * Handles at most one pending launch request per call, checked in this order: destination
     * talk, then media code or Lom key, then shared text. Each handled branch returns before the
     * later ones.
     */
    @Override
    public void onStart() {
        super.onStart();
        // No launch preferences means nothing is pending.
        pendingLaunchData = getMainActivity().getAppPreferences();
        if (pendingLaunchData == null) {
            return;
        }

        final String destinationTalkJid = pendingLaunchData.getDestinationTalkJid();
        if (destinationTalkJid != null) {
            // The stored value is overwritten and committed before the checks below, so it is
            // consumed even when a check then rejects it.
            pendingLaunchData.setDestinationTalkJid("");
            pendingLaunchData.commit();

            try {
                // Rejects a link that points at the current user. It matches either the full form
                // or the bare user name. For example, with user name u1 and domain d1, both
                // "u1@d1" and "u1" are refused.
                final String myUsername = getAppContainer().getRepository().getEncryptedValue(pendingLaunchData.getUsername());
                if (destinationTalkJid.equals(myUsername + "@" + pendingLaunchData.getDomain()) || destinationTalkJid.equals(myUsername)) {
                    ToastUtils.showError(getMainActivity(), R.string.toast_error_my_custom_scheme_url);
                    return;
                }
            } catch (final Exception e) {
                LOG.error("Failed to get DecryptedLoginData", e);
                return;
            }

            // Opening a talk with another user needs the SUC feature. When it is off, the launch
            // ends with an error toast.
            try {
                getNetworkService().checkSucEnabled();
            } catch (final SucDisabledException e) {
                ToastUtils.showError(getMainActivity(), R.string.toast_error_invalid_custom_scheme_url);
                return;
            }

            // The user is fetched on an io thread. The profile is opened from the result's sender
            // name and subject.
            DisposableManager.add(Single.fromCallable(() -> getSessionManager().fetchUser(destinationTalkJid))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<Message2>() {
                        @Override
                        public void onSuccess(final Message2 message2) {
                            if (message2 != null) {
                                showUserProfile(message2.getSenderName(), message2.getSubject());
                            }
                            // The custom-scheme pending flag on the activity is cleared whether or
                            // not a profile could be shown.
                            getMainActivity().setCustomSchemePending(false);
                        }

                        @Override
                        public void onError(final Throwable t) {
                            // When the remote fetch fails, the locally stored user is tried. Only
                            // if that is also missing does the user get an error toast.
                            final Message2 message2 = getSessionManager().findLocalUser(destinationTalkJid);
                            if (message2 != null) {
                                showUserProfile(message2.getSenderName(), message2.getSubject());
                            } else {
                                ToastUtils.showError(getContext(), R.string.toast_error_invalid_custom_scheme_url);
                            }
                            getMainActivity().setCustomSchemePending(false);
                        }
                    }));
            return;
        }

        // A media code and a Lom key are handled by the same branch. If both are set, only the
        // media code is cleared in this call.
        final String destinationMediaCode = pendingLaunchData.getDestinationMediaCode();
        final String destinationLomKey = pendingLaunchData.getDestinationLomKey();
        final boolean received = (destinationMediaCode != null) || (destinationLomKey != null);
        if (received) {
            if (destinationMediaCode != null) {
                pendingLaunchData.setDestinationMediaCode("");
                pendingLaunchData.commit();
            } else if (destinationLomKey != null) {
                pendingLaunchData.setDestinationLomKey("");
                pendingLaunchData.commit();
            }

            // History must be enabled on the device, otherwise the launch stops with a toast. The
            // value has already been cleared above.
            if (!getDeviceService().isHistoryEnabled()) {
                ToastUtils.showError(getMainActivity(), R.string.toast_error_lom_disable);
                return;
            }

            // The Lom setting for the logged-in user is fetched first. The room is opened only
            // after that fetch succeeds.
            DisposableManager.add(Single.fromCallable(() -> getChatService2().fetchLomSetting(getLoginId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<Member>() {
                        @Override
                        public void onSuccess(final Member member) {
                            openRoom(destinationMediaCode);
                            getMainActivity().setCustomSchemePending(false);
                        }

                        @Override
                        public void onError(final Throwable t) {
                            // Offline and timeout errors show the offline message but leave the
                            // custom-scheme pending flag set. Every other error clears it.
                            if (t instanceof NetworkDisconnectedException || t instanceof RestTimeoutException) {
                                ToastUtils.showError(getMainActivity(), R.string.description_offline_mode_district);
                            } else {
                                ToastUtils.showError(getMainActivity(), R.string.toast_error_lom_disable);
                                getMainActivity().setCustomSchemePending(false);
                            }
                        }
                    }));
            return;
        }

        // Shared text is wrapped in a ForwardingMessage and handed to the forwarding destination
        // picker.
        final String shareMessage = pendingLaunchData.getShareMessage();
        if (shareMessage != null) {
            pendingLaunchData.setShareMessage("");
            pendingLaunchData.commit();

            final ForwardingMessage message = new ForwardingMessage();
            message.setBody(shareMessage);

            final ForwardingDestinationFragment destination = ForwardingDestinationFragment.newInstance(message);
            // The fragment is shown inside a Completable on the main thread, so a failure in
            // showFragment reaches onError instead of escaping onStart.
            DisposableManager.add(Completable.fromAction(() -> getMainActivity().showFragment(destination, 1))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            getMainActivity().setSharePending(false);
                        }

                        // On failure the share-pending flag on the activity is left set. Only
                        // onComplete clears it.
                        @Override
                        public void onError(final Throwable t) {
                            LOG.error("showFragment", t);
                            ToastUtils.showError(getActivity());
                        }
                    }));
        }
    }


    /**
     * Attaches the list to its layout manager and adapter, sets up paging on scroll, and reads the
     * page size and the starting reference date.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Creates talk views
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        talkRecyclerView.setLayoutManager(layoutManager);
        talkRecyclerView.setAdapter(talkAdapter);

        // Creates event listener
        talkRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int visibleItemCount = recyclerView.getChildCount();
                final int itemCount = layoutManager.getItemCount();
                final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Pull-to-refresh is enabled only while the first row is visible, so a downward
                // drag in the middle of the list scrolls instead of refreshing.
                if (firstVisibleItem == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }

                // Starts paging once the visible window comes within one screen of the end, but
                // not before the first load or while a load is running. Example: 30 items, 8
                // visible, first visible 14 gives 14 + 8 = 22 >= 30 - 8 = 22, so paging starts.
                if (!firstLoad && !loadingMore && hasMoreTalks && firstVisibleItem + visibleItemCount >= (itemCount - visibleItemCount)) {
                    // In order to avoid loading multiple times
                    loadingMore = true;
                    loadingArea.setVisibility(View.VISIBLE);
                    loadMoreTalks();
                }
            }
        });

        // The refresher is built here because it needs the app container.
        periodicRefresher = new ThrottleGuard(getAppContainer(), TALK_LIST_KEY);
        periodicRefresher.setDuration(FETCH_LATEST_TALKS_KEY, REFRESH_INTERVAL);

        // The page size comes from the network service's thread limit. It sizes the first page in
        // loadTalks and the offset in appendOlderTalks.
        talkCount = getNetworkService().getThreadLimit();
        // The shared cursor seeds the reference date only when none is set yet, so a date already
        // moved back by paging is kept.
        if (latestTalkCursor != null && lastTalkDate == null) {
            lastTalkDate = latestTalkCursor.getTimestamp();
        }

        // A fresh LinearLayoutManager is built only to read its default vertical orientation for
        // the divider.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(talkRecyclerView.getContext(),
            new LinearLayoutManager(getActivity()).getOrientation());
        talkRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Loads the rows from local storage on the async queue. With refresh=true it also syncs
     * profile versions and publishes presences for the loaded talks before showing them.
     */
    @SuppressWarnings("convert2Lambda")
    final void loadTalks(final boolean refresh) {
        getAsyncQueue()
                .submit(new Callable<List<SyncRecord>>() {
                    @Override
                    public List<SyncRecord> call() throws Exception {
                        // Without a reference date, the query is a page whose size is the larger
                        // of talkCount and the shared cursor's end. For example, talkCount 20 and
                        // a cursor end of 35 query getTalksByPage(35), while a cursor end of 12
                        // queries getTalksByPage(20).
                        if (lastTalkDate == null) {
                            if (latestTalkCursor != null && latestTalkCursor.getEnd() > talkCount) {
                                return getSyncService().getTalksByPage(latestTalkCursor.getEnd());
                            } else {
                                return getSyncService().getTalksByPage(talkCount);
                            }
                        } else {
                            // Once paging has set a reference date, the list is rebuilt from every
                            // talk after that date instead of by page size.
                            return getSyncService().getTalksAfter(lastTalkDate);
                        }
                    }
                })
                .addResultListener(new ResultListener<List<SyncRecord>>() {
                    @Override
                    public void onResult(final List<SyncRecord> talks) {
                        // The refresh path runs a second queued task. The adapter is updated in
                        // its completion listener, so the rows appear after the presence request
                        // instead of before it.
                        if (refresh) {
                            getAsyncQueue()
                                    .submit(new Callable<PublishPresences>() {
                                        @Override
                                        public PublishPresences call() throws Exception {
                                            final List<String> presenceJids = new ArrayList<>(talks.size());
                                            final List<String> profileJids = new ArrayList<>(talks.size());
                                            // Every talk goes into the profile list, but only SUC
                                            // talks go into the presence list, because presence is
                                            // requested for users and not for rooms.
                                            for (final SyncRecord talk : talks) {
                                                if (talk.getPosition() == TalkType.SUC.getValue()) {
                                                    presenceJids.add(talk.getDescription());
                                                }
                                                profileJids.add(talk.getDescription());
                                            }
                                            getProfileService().syncProfileVersions(profileJids);
                                            return getFileService().publishPresences(presenceJids);
                                        }
                                    })
                                    .addResultListener(new ResultListener<PublishPresences>() {
                                        @Override
                                        public void onResult(final PublishPresences responses) {
                                            // Published presences are stored through a further
                                            // queued runnable, not inside the result callback
                                            // itself.
                                            getAsyncQueue().submitRunnable(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getFileService().applyPublishedPresences(responses);
                                                }
                                            });
                                        }
                                    })
                                    .addCompletionListener(new CompletionListener() {
                                        @Override
                                        public void onComplete() {
                                            talkAdapter.setTalks(talks);
                                            swipeRefresh.setRefreshing(false);
                                            loadingMore = false;
                                            loadingArea.setVisibility(View.GONE);
                                        }
                                    });
                        } else {
                            // Listener-driven reloads skip the presence and profile sync and
                            // update the adapter straight away.
                            talkAdapter.setTalks(talks);
                            loadingArea.setVisibility(View.GONE);
                            loadingMore = false;
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                })
                .addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(final Throwable throwable) {
                        // On failure the current rows stay on screen. Only the loading indicators
                        // are cleared.
                        swipeRefresh.setRefreshing(false);
                        loadingMore = false;
                        loadingArea.setVisibility(View.GONE);
                    }
                })
                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        // The first completed load unlocks scroll paging, which the scroll
                        // listener blocks while firstLoad is true.
                        firstLoad = false;
                    }
                });
    }

    /**
     * A session change can switch features on or off, so the floating button visibility is
     * recomputed.
     */
    @Override
    protected void afterSessionChanged() {
        updateFabVisibility();
    }

    /**
     * A change to any talk reloads the whole list without the presence sync.
     */
    @Override
    public void onTalkChanged(final String talkJid) {
        loadTalks(false);
    }

    /**
     * The per-message callbacks below are required by the listener interfaces, but this list does
     * not react to them.
     */
    @Override
    public void onMessagesCleared(final String path) {
        //unused
    }

    @Override
    public void onMessageReceived(final String talkJid) {
        //unused
    }

    @Override
    public void onMessageRetracted(final String talkJid) {
        //unused
    }

    @Override
    public void onMessageMarked(final String talkJid) {
        //unused
    }

    @Override
    public void onMessageRead(final String talkJid) {
        //unused
    }

    @Override
    public void onMessagesMarkedRead(final String talkJid) {
        //unused
    }

    @Override
    public void onMessageUpdatedById(final String messageId) {
        //unused
    }

    /**
     * Read-state, add, delete and refresh events all reload the whole list without the presence
     * sync.
     */
    @Override
    public void onReadStateChanged(final String talkJid) {
        loadTalks(false);
    }

    @Override
    public void onTalkAdded(final String roomJid) {
        loadTalks(false);
    }

    @Override
    public void onTalkDeleted(final String memberJid) {
        loadTalks(false);
    }

    @Override
    public void onTalksRefreshed() {
        loadTalks(false);
    }

    /**
     * Opens the talk screen for a user. The first argument is the key and the second the name
     * shown.
     */
    final void showUserProfile(final String talkJid, final String nickname) {
        TalkFragment fragment = TalkFragment.newInstance(talkJid, nickname);
        getMainActivity().showFragment(fragment, 1);
    }

    /**
     * Opens the web page screen for a media code coming from a launch link.
     */
    private void openRoom(final String mediaCode) {
        final WebPageFragment fragment = WebPageFragment.newInstance(mediaCode);
        getMainActivity().showFragment(fragment);
    }

    /**
     * Shows a snackbar whose undo action sends the opposite of the talk's current archived flag to
     * the server. The flag is read from the SyncRecord when undo is pressed, not when the snackbar
     * is created.
     */
    @SuppressWarnings("convert2Lambda")
    final void togglePinWithUndo(final SyncRecord talk, final TalkRowHolder holder, final int resId) {
        snackbar = SnackbarHelper.createActionSnackbar(getActivity(), resId, R.string.snack_undo, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showLoadingDialog();
                getAsyncQueue()
                        .submitRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a talk whose isArchived() is true sends false here.
                                getSyncService().setTalkNotification(talk.getDescription(), !talk.isArchived());
                            }
                        })
                        .addResultListener(new ResultListener<Void>() {
                            @Override
                            public void onResult(final Void result) {
                                // The pin icons follow the isArchived value of the same talk
                                // object. After the undo finishes, the list is reloaded with
                                // refresh=true so the rows come back from storage.
                                if (talk.isArchived()) {
                                    holder.pinImage.setVisibility(View.VISIBLE);
                                    holder.talkPinButtonImage.setImageResource(R.drawable.ic_pin_off);
                                } else {
                                    holder.pinImage.setVisibility(View.GONE);
                                    holder.talkPinButtonImage.setImageResource(R.drawable.ic_pin);
                                }
                            }
                        })
                        .addFailureListener(new FailureListener() {
                            @Override
                            public void onFailure(final Throwable throwable) {
                                // A not-found error clears all stored state for that room before
                                // reporting that it is unavailable.
                                if (throwable instanceof NotFoundRestException) {
                                    getSettingsService().clearAllRoomState(talk.getDescription());
                                    ToastUtils.showError(getActivity(), R.string.toast_error_muc_unavailable);
                                } else if (throwable instanceof NetworkDisconnectedException) {
                                    ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                                } else {
                                    ToastUtils.showError(getActivity());
                                }
                            }
                        })
                        .addCompletionListener(new CompletionListener() {
                            @Override
                            public void onComplete() {
                                hideMainMenu();
                                // The loading dialog is hidden and the list reloaded whether or
                                // not the undo succeeded.
                                loadTalks(true);
                            }
                        });
            }
        });
    }

    /**
     * Any change in unread counts reloads the list, whichever keys are in the set.
     */
    @Override
    public void onUnreadChanged(final Set<String> jids) {
        loadTalks(false);
    }

    /**
     * Snackbar undo for the push setting. It writes the opposite of the talk's hidden flag as the
     * string "true" or "false".
     */
    @SuppressWarnings("convert2Lambda")
    final void toggleMuteWithUndo(final SyncRecord talk, final TalkRowHolder holder, final int resId) {
        snackbar = SnackbarHelper.createActionSnackbar(getActivity(), resId, R.string.snack_undo, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showLoadingDialog();
                getAsyncQueue()
                        .submitRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // For example, isHidden() false writes "true".
                                getSyncService().setTalkSetting(talk.getDescription(), Boolean.toString(!talk.isHidden()));
                            }
                        })
                        .addResultListener(new ResultListener<Void>() {
                            @Override
                            public void onResult(final Void result) {
                                // A hidden talk shows the push-off icon and hides the row's push
                                // marker. Unlike the pin undo, nothing is reloaded afterwards.
                                if (talk.isHidden()) {
                                    holder.pushImage.setVisibility(View.GONE);
                                    holder.pushButtonImage.setImageResource(R.drawable.ic_push_off);
                                } else {
                                    holder.pushImage.setVisibility(View.VISIBLE);
                                    holder.pushButtonImage.setImageResource(R.drawable.ic_push);
                                }
                            }
                        })
                        .addFailureListener(new FailureListener() {
                            @Override
                            public void onFailure(final Throwable throwable) {
                                if (throwable instanceof NotFoundRestException) {
                                    getSettingsService().clearAllRoomState(talk.getDescription());
                                    ToastUtils.showError(getActivity(), R.string.toast_error_muc_unavailable);
                                } else if (throwable instanceof NetworkDisconnectedException) {
                                    ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                                } else {
                                    ToastUtils.showError(getActivity());
                                }
                            }
                        })
                        .addCompletionListener(new CompletionListener() {
                            @Override
                            public void onComplete() {
                                hideMainMenu();
                            }
                        });
            }
        });
    }

    /**
     * Updates one row's presence icon in place instead of reloading the list. The status arguments
     * are not read: the icon is always recomputed from stored presence.
     */
    @SuppressWarnings("convert2Lambda")
    @Override
    public void onPresenceChanged(final String jid, final Status status, boolean status2) {
        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // No holder means the talk is not on screen, so there is nothing to
                        // update.
                        final TalkRowHolder holder = rowsByTalkId.get(jid);
                        if (holder != null) {
                            // A recycled holder may now show a different talk. In that case the
                            // stale mapping is removed and no icon is changed.
                            if (!jid.equals(holder.talkKey)) {
                                rowsByTalkId.remove(jid);
                                return;
                            }
                            // The locally stored user is tried first. When there is none, it is
                            // fetched in a second queued task.
                            final Message2 roster = getSessionManager().findLocalUser(jid);
                            if (roster != null) {
                                // The image is set through View.post because this code runs on the
                                // async queue, and the view must be changed on its UI thread.
                                holder.presenceImage.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        holder.presenceImage.setImageResource(getStatusIconRes(roster));
                                    }
                                });

                            } else {
                                getAsyncQueue()
                                        .submit(new Callable<Message2>() {
                                            @Override
                                            public Message2 call() throws Exception {
                                                return getSessionManager().fetchUser(jid);
                                            }
                                        })
                                        .addResultListener(new ResultListener<Message2>() {
                                            @Override
                                            public void onResult(final Message2 roster2) {
                                                if (roster2 != null) {
                                                    holder.presenceImage.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            holder.presenceImage.setImageResource(getStatusIconRes(roster2));
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });
    }

    /**
     * Binds talk records to row holders. Besides filling the texts and badges, each bind registers
     * the holder in rowsByTalkId, starts presence and avatar loads, and wires click, long-click
     * and swipe actions.
     */
    @SuppressWarnings("convert2Lambda")
    public class TalkAdapter extends RecyclerView.Adapter<TalkRowHolder> {

        /**
         * Null until the first setTalks call. getItemCount reports 0 for a null or empty list.
         */
        List<SyncRecord> talks;

        @Override
        public int getItemCount() {
            return CollectionChecks.isNotEmpty(talks) ? talks.size() : 0;
        }

        /**
         * Binds one row. Asynchronous callbacks capture both the holder and the talk, so a
         * callback that arrives late can write into a holder that was recycled in the meantime.
         */
        @Override
        public void onBindViewHolder(@NonNull final TalkRowHolder holder, final int position) {
            final SyncRecord talk = talks.get(position);
            // Registers this holder for the talk key so onPresenceChanged can find the row later.
            rowsByTalkId.put(talk.getDescription(), holder);
            final String displayedDate = connectionChecker.format2(talk.getUpdatedAt());

            // Clears any icon left over from a recycled row. Only SUC rows set a new one below.
            holder.presenceImage.setImageResource(0);
            if (TalkType.SUC == TalkType.toTalkType(talk.getPosition())) {
                final Message2 roster = getSessionManager().findLocalUser(talk.getDescription());

                // Use the cached roster entry when available, otherwise fetch it.
                if (roster != null) {
                    // A starred user gets no presence icon and a different avatar placeholder,
                    // picked by getAvatarIconRes.
                    boolean status2 = roster.isStarred();
                    final int resource = getStatusIconRes(roster);
                    if (resource != 0) {
                        holder.presenceImage.setImageResource(resource);
                    } else {
                        // No stored presence for a non-starred user triggers a single presence
                        // request. When it returns, the result is stored and the icon recomputed.
                        if (!roster.isStarred()) {
                            getAsyncQueue()
                                    .submit(new Callable<PublishPresences>() {
                                        @Override
                                        public PublishPresences call() throws Exception {
                                            return getFileService().publishPresence(talk.getDescription());
                                        }
                                     })
                                    .addResultListener(new ResultListener<PublishPresences>() {
                                        @Override
                                        public void onResult(final PublishPresences response) {
                                            getFileService().applyPublishedPresences(response);
                                            holder.presenceImage.setImageResource(getStatusIconRes(roster));
                                        }
                                    });
                        }
                    }

                    // The avatar loads for every SUC row that has a stored user, whatever its
                    // presence state.
                    loadAvatar(talk.getDescription(), holder.talkImage, ProfileImage.Size.MEDIUM.getValue(), getAvatarIconRes(status2));
                } else {
                    // With no stored user, it is fetched on an io thread and the results are
                    // delivered on the main thread. In RxJava the position of subscribeOn in the
                    // chain does not change which thread the work runs on.
                    DisposableManager.add(Single.fromCallable(() -> getSessionManager().fetchUser(talk.getDescription()))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeWith(new DisposableSingleObserver<Message2>() {
                                @Override
                                public void onSuccess(final Message2 roster) {
                                    // The icon is applied only if the holder is still unkeyed or
                                    // still keyed to the fetched user's sender name, which guards
                                    // against holders recycled while the fetch ran.
                                    if (holder.talkKey == null || roster.getSenderName().equals(holder.talkKey)) {
                                        holder.presenceImage.setImageResource(getStatusIconRes(roster));
                                    }
                                    loadAvatar(roster.getSenderName(), holder.talkImage, ProfileImage.Size.MEDIUM.getValue(), getAvatarIconRes(roster.isStarred()));
                                }

                                @Override
                                public void onError(final Throwable t) {
                                    LOG.error("fetchUser", t);
                                }
                            }));
                }
            } else if (talk.getPosition() == TalkType.MUC_INVITATION.getValue()) {
                // Invitation rows use a fixed icon and load no avatar.
                holder.talkImage.setImageResource(R.drawable.ic_row_room_inviting);
            } else {
                // Any other type, such as a room, loads its avatar with the room placeholder.
                loadAvatar(talk.getDescription(), holder.talkImage, ProfileImage.Size.MEDIUM.getValue(),
                           R.drawable.ic_row_room);
            }

            // A long press opens a profile dialog. The open button is shown only when the feature
            // for that talk type is enabled.
            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View v) {
                    final NetworkStatus.State networkStatus = getNetworkState();
                    // When not connected to the server, the long press is consumed and no dialog
                    // opens.
                    if (networkStatus != NetworkStatus.State.SERVER_CONNECTED) {
                        return true;
                    }

                    final String nickname = talk.getPath();
                    final String description = talk.getDescription();
                    final View root = createProfileView(description, nickname);

                    if (talk.getPosition() == TalkType.SUC.getValue()) {
                        if (getNetworkService().isSucEnabled()) {
                            root.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
                            root.findViewById(R.id.openTalk).setOnClickListener(new ClickGuardAltListener() {
                                @Override
                                protected void onGuardedClick(View v) {
                                    // The open runs on handler after 300 ms, followed by
                                    // dismissProgressDialog.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showUserProfile(description, nickname);
                                            dismissProgressDialog();
                                        }
                                    }, 300L);
                                }
                            });
                        }
                    } else if (talk.getPosition() == TalkType.MUC.getValue()) {
                        // Room talks show the open button only when isLargeGroupEnabled is true.
                        // Other types never get the button.
                        if (getNetworkService().isLargeGroupEnabled()) {
                            root.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
                            root.findViewById(R.id.openTalk).setOnClickListener(new ClickGuardAltListener() {
                                @Override
                                protected void onGuardedClick(View v) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                           openMucTalk(description, MucStatus.JOINED);
                                           dismissProgressDialog();
                                        }
                                    }, 300L);
                                }
                            });
                        }
                    }

                    // The dialog is kept in progressDialog, and the open buttons' delayed runnable
                    // calls dismissProgressDialog.
                    progressDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                            .setView(root)
                            .show();
                    // The window is widened to match its parent. The height still follows the
                    // content.
                    progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    return true;
                }
            });

            // Only the first line of the message body is shown in the list.
            String body = talk.getToken();
            if (StringUtils.isNotEmpty(body)) {
                body = body.split("\n")[0];
            }

            // A non-empty body is cut to its first line before parsing. For example, "hi\nthere"
            // becomes "hi".
            String token = getAppContainer().getUserSettings().parse(getActivity(), body);
            final String checksum = talk.getChecksum();
            final String uuid = talk.getUuid();
            final String mimeType = talk.getMimeType();

            // When a row has both an uuid and a MIME type, the MIME type text replaces the parsed
            // body.
            if (StringUtils.isNotEmpty(uuid) && StringUtils.isNotEmpty(mimeType)) {
                token = mimeType;
            }

            // Stamp messages show a fixed string, unless the body is a single emoticon, which goes
            // through the emoticon path.
            if (MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(checksum) && !EmoticonHelper.isSingleEmoticon(body)) {
                holder.bodyText.setText(getResources().getText(R.string.new_messages_stamp));
            } else {
                final Spannable text = EmoticonHelper.applyEmoticons(getActivity(), token, SMALL_SIZE);
                holder.bodyText.setText(text);
            }

            // A row click is guarded and then posted with a 300 ms delay before onTalkClicked
            // runs.
            holder.rowView.setOnClickListener(new ClickGuardListener() {

                @Override
                protected void onGuardedClick(final View v) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onTalkClicked(talk);
                        }
                    }, 300L);
                }
            });

            holder.nameText.setText(talk.getPath());
            holder.timestampText.setText(displayedDate);

            // A positive priority shows the mention marker, and a positive sync state shows the
            // reply marker. Neither shows a count.
            if (talk.getPriority() > 0) {
                holder.mentionUnreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.mentionUnreadCount.setVisibility(View.GONE);
            }

            if (talk.getSyncState() > 0) {
                holder.replyUnreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.replyUnreadCount.setVisibility(View.GONE);
            }

            // The retry count is shown as the highlighted count, and the rest of the status count
            // as the normal count. Example: status 7 and retry count 2 show "2" highlighted and 5
            // normal; status 2 and retry count 2 show only the highlighted badge.
            final int countAlerts = talk.getRetryCount();
            if (countAlerts > 0) {
                final String formattedCountAlerts = BadgeHelper.formatCount(countAlerts);
                holder.highlightUnreadCount.setText(formattedCountAlerts);
                holder.highlightUnreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.highlightUnreadCount.setVisibility(View.GONE);
            }

            final int countNormal = talk.getStatus() - countAlerts;
            if (countNormal > 0) {
                final String formattedCountNormal = BadgeHelper.formatCount(countNormal);
                holder.unreadCount.setText(formattedCountNormal);
                holder.unreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.unreadCount.setVisibility(View.GONE);
            }

            // Every branch sets the push and pin views explicitly, because a recycled holder may
            // carry the opposite state.
            if (talk.isHidden()) {
                holder.pushImage.setVisibility(View.GONE);
                holder.pushButtonImage.setImageResource(R.drawable.ic_push_off);
            } else {
                holder.pushImage.setVisibility(View.VISIBLE);
                holder.pushButtonImage.setImageResource(R.drawable.ic_push);
            }

            if (talk.isArchived()) {
                holder.pinImage.setVisibility(View.VISIBLE);
                holder.talkPinButtonImage.setImageResource(R.drawable.ic_pin_off);
            }else {
                holder.pinImage.setVisibility(View.GONE);
                holder.talkPinButtonImage.setImageResource(R.drawable.ic_pin);
            }

            // Invitation rows cannot be swiped, so their pin, push and hide buttons cannot be
            // reached.
            if (talk.getPosition() == TalkType.MUC_INVITATION.getValue()) {
                holder.swipeLayout.setSwipeEnabled(false);
            } else {
                holder.swipeLayout.setSwipeEnabled(true);
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.talkLeftSwipeArea);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.talkRightSwipeArea);
                // Old listeners are removed before adding the new one, so a recycled holder does
                // not pile up listeners bound to earlier talks.
                holder.swipeLayout.removeAllSwipeListener();
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

                    @Override
                    public void onStartOpen(final SwipeLayout layout) {
                        // NOP
                    }

                    @Override
                    public void onHandRelease(final SwipeLayout layout, final float x, final float y) {
                        // NOP
                    }

                    @Override
                    public void onStartClose(final SwipeLayout layout) {
                        // NOP
                    }

                    // The buttons behind the row get their click handlers each time the row is
                    // swiped open, so they always act on the talk captured by the latest bind.
                    @Override
                    public void onOpen(final SwipeLayout layout) {
                        // Pin button: sends the opposite of the archived flag, updates the icons,
                        // offers an undo snackbar, and then reloads the list with refresh=true.
                        holder.talkPinButton.setOnClickListener(new ClickGuardListener() {
                            @SuppressWarnings("convert2Lambda")
                            @Override
                            public void onGuardedClick(final View v) {
                                showLoadingDialog();
                                getAsyncQueue()
                                        .submitRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                getSyncService().setTalkNotification(talk.getDescription(), !talk.isArchived());
                                            }
                                        })
                                        .addResultListener(new ResultListener<Void>() {
                                            @Override
                                            public void onResult(final Void result) {
                                                // The snackbar text follows the talk's isArchived
                                                // value: pinned text when it is true, unpinned text
                                                // otherwise.
                                                if (talk.isArchived()) {
                                                    holder.pinImage.setVisibility(View.VISIBLE);
                                                    holder.talkPinButtonImage.setImageResource(R.drawable.ic_pin_off);

                                                    togglePinWithUndo(talk, holder, R.string.snack_pin_on);
                                                } else {
                                                    holder.pinImage.setVisibility(View.GONE);
                                                    holder.talkPinButtonImage.setImageResource(R.drawable.ic_pin);

                                                    togglePinWithUndo(talk, holder, R.string.snack_pin_off);
                                                }
                                            }
                                        })
                                        .addFailureListener(new FailureListener() {
                                            @Override
                                            public void onFailure(final Throwable throwable) {
                                                if (throwable instanceof NotFoundRestException) {
                                                    getSettingsService().clearAllRoomState(talk.getDescription());
                                                    ToastUtils.showError(getActivity(), R.string.toast_error_muc_unavailable);
                                                } else if (throwable instanceof NetworkDisconnectedException) {
                                                    ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                                                } else {
                                                    ToastUtils.showError(getActivity());
                                                }
                                            }
                                        })
                                        .addCompletionListener(new CompletionListener() {
                                            @Override
                                            public void onComplete() {
                                                hideMainMenu();
                                                // Runs after success or failure alike, so the
                                                // loading dialog is always hidden and the list
                                                // always reloaded.
                                                loadTalks(true);
                                            }
                                        });
                            }
                        });

                        // Push button: writes the opposite of the hidden flag as "true" or "false"
                        // and then offers an undo snackbar. The returned BooleanHolder is not
                        // read.
                        holder.pushButton.setOnClickListener(new ClickGuardListener() {
                            @SuppressWarnings("convert2Lambda")
                            @Override
                            public void onGuardedClick(final View v) {
                                showLoadingDialog();
                                getAsyncQueue()
                                        .submit(new Callable<BooleanHolder>() {
                                            @Override
                                            public BooleanHolder call() {
                                                return getSyncService().setTalkSetting(talk.getDescription(), Boolean.toString(!talk.isHidden()));
                                            }
                                        })
                                        .addResultListener(new ResultListener<BooleanHolder>() {
                                            @Override
                                            public void onResult(final BooleanHolder result) {
                                                if (talk.isHidden()) {
                                                    holder.pushImage.setVisibility(View.GONE);
                                                    holder.pushButtonImage.setImageResource(R.drawable.ic_push_off);

                                                    toggleMuteWithUndo(talk, holder, R.string.snack_push_on);
                                                } else {
                                                    holder.pushImage.setVisibility(View.VISIBLE);
                                                    holder.pushButtonImage.setImageResource(R.drawable.ic_push);

                                                    toggleMuteWithUndo(talk, holder, R.string.snack_push_off);
                                                }
                                            }
                                        })
                                        .addFailureListener(new FailureListener() {
                                            @Override
                                            public void onFailure(final Throwable throwable) {
                                                // Only a lost network connection is reported here.
                                                // Other failures just hide the loading dialog.
                                                if (throwable instanceof NetworkDisconnectedException) {
                                                    ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                                                }
                                            }
                                        })
                                        .addCompletionListener(new CompletionListener() {
                                            @Override
                                            public void onComplete() {
                                                hideMainMenu();
                                            }
                                        });
                            }
                        });

                        // Hide button: asks for confirmation first. The delete runs from the
                        // listener given to setNegativeListener, labelled with the hide string.
                        holder.invisibleButton.setOnClickListener(new ClickGuardListener() {
                            @Override
                            public void onGuardedClick(final View v) {
                                // The dialog is kept in progressView so the listener can dismiss
                                // it before the loading dialog appears.
                                progressView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_talk_invisible);
                                ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                                    @Override
                                    public Unit invoke(final MaterialDialog confirmDialog) {
                                        progressView.dismiss2();

                                        showLoadingDialog();
                                        // Deletes the talk on an io thread. The list is only
                                        // changed on the main thread after the delete has
                                        // completed.
                                        DisposableManager.add(Completable.fromAction(() -> getSyncService().deleteTalk(talk.getDescription()))
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(new ErrorHandlingObserver() {
                                                    @Override
                                                    public void onComplete() {
                                                        // The talk is removed from the adapter's list right
                                                        // away, without waiting for a reload, and the whole
                                                        // list is redrawn.
                                                        talks.remove(talk);
                                                        talkAdapter.notifyDataSetChanged();
                                                        hideMainMenu();

                                                        // The undo for a hide calls leaveTalk for the same
                                                        // key and then reloads the list.
                                                        hideTalkWithUndo(talk, holder, R.string.snack_invisible);
                                                    }

                                                    @Override
                                                    public void onError(final Throwable e) {
                                                        LOG.error(e.getMessage());
                                                        hideMainMenu();
                                                        super.onError(e);
                                                    }
                                                }.setActivityContext(getActivity(), getAppContainer())));
                                        // The listener returns null to satisfy the
                                        // Function1<MaterialDialog, Unit> signature.
                                        return null;
                                    }
                                }, R.string.menu_hide);
                                ((ConfirmDialog) progressView).show2();
                            }
                        });
                    }

                    @Override
                    public void onUpdate(final SwipeLayout layout, final int surfaceLeft, final int surfaceTop) {
                        // NOP
                    }

                    @Override
                    public void onClose(final SwipeLayout layout) {
                        // NOP
                    }
                });
            }
            // The key is set last. The fetch callback above and onPresenceChanged compare against
            // it to detect recycled holders.
            holder.setTalkKey(talk.getDescription());
        }

        @Override
        public TalkRowHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            // attachToRoot is false because RecyclerView attaches row views itself; a view that
            // already has a parent cannot be added again.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_talk, parent, false);
            return new TalkRowHolder(view);
        }

        /**
         * Keeps a reference to the given list rather than a copy, so later changes to it, such as
         * the hide path's remove, change the shown rows.
         */
        public void setTalks(final List<SyncRecord> talks) {
            this.talks = talks;
            talkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 when there is no icon to show: no user, a starred user, or no stored presence.
     * Passing 0 to setImageResource clears the image.
     */
    private int getStatusIconRes(final Message2 roster) {
        if (roster == null || roster.isStarred()) {
            return 0;
        }
        final NotificationState currentPresence = getFileService().findPresence(roster.getSenderName());
        if (currentPresence != null) {
            // The stored presence count is converted to a Status and combined with the enabled
            // flag to choose the icon.
            return PresenceResources.presenceIcon(Status.toStatus(currentPresence.getCount()), currentPresence.isEnabled());
        }
        return 0;
    }

    @SuppressWarnings("convert2Lambda")
    private void onTalkClicked(final SyncRecord talk) {
        final String talkKey = talk.getDescription();
        final TalkType type = TalkType.toTalkType(talk.getPosition());
        // SUC talks open the user's talk screen, rooms open as joined, and invitations open as
        // invited. Any other type does nothing.
        switch (type) {
        case SUC: {
            showUserProfile(talkKey, talk.getPath());
            break;
        }
        case MUC: {
            openMucTalk(talkKey, MucStatus.JOINED);
            break;
        }
        case MUC_INVITATION: {
            openMucTalk(talkKey, MucStatus.INVITED);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Fetches the room from the server before opening it. Errors are mapped to a clean-up action
     * or a toast, and offline users can still open a room that is stored locally.
     */
    @SuppressWarnings("convert2Lambda")
    private void openMucTalk(final String roomJid, final MucStatus status) {
        showLoadingDialog();
        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The room screen opens only after this fetch succeeds. Failures go to the
                        // error handler below.
                        getSettingsService().fetchRoomFromServer(roomJid);
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(final Void result) {
                        final MucFragment fragment = MucFragment.newInstance(roomJid, status);
                        getMainActivity().showFragment(fragment, 1);
                    }
                })
                .addFailureListener(new FragmentErrorCallback(this) {
                    @Override
                    protected void handleError(final Throwable throwable) {
                        hideMainMenu();
                        // A RestErrorException is handled by its HTTP status.
                        if (throwable instanceof RestErrorException) {
                            final RestErrorException restErrorException = (RestErrorException) throwable;
                            final HttpStatus responseCode = restErrorException.getHttpStatus();
                            switch (responseCode) {
                            // A bad request clears the room's unread state, reloads the list, and
                            // reports that the room was already left.
                            case BAD_REQUEST:
                                getSettingsService().clearRoomUnread(roomJid);
                                loadTalks(true);
                                ToastUtils.showError(getActivity(), R.string.toast_error_muc_already_left);
                                break;
                            // Unauthorized is reported as an expired account, and nothing is
                            // cleared.
                            case UNAUTHORIZED:
                                ToastUtils.showError(getActivity(), R.string.toast_error_account_expired);
                                break;
                            // Not found removes all stored room state and reloads, so the room
                            // disappears from the list.
                            case NOT_FOUND:
                                getSettingsService().clearAllRoomState(roomJid);
                                loadTalks(true);
                                ToastUtils.showError(getActivity(), R.string.toast_error_muc_removed);
                                break;
                            default:
                                ToastUtils.showError(getActivity());
                                break;
                            }
                        } else if (throwable instanceof NotFoundRestException) {
                            getSettingsService().clearAllRoomState(roomJid);
                            loadTalks(true);
                            ToastUtils.showError(getActivity(), R.string.toast_error_muc_removed);
                        } else if (throwable instanceof NetworkDisconnectedException || throwable instanceof RestTimeoutException) {
                            // Offline or timed out: the room opens from local storage if it exists
                            // there. Otherwise the user is told it cannot be loaded offline.
                            if (getSettingsService().getRoom(roomJid) == null) {
                                ToastUtils.showError(getActivity(), R.string.toast_error_get_room_during_offline);
                            } else {
                                final MucFragment mucFragment = MucFragment.newInstance(roomJid, status);
                                getMainActivity().showFragment(mucFragment);
                            }
                        } else {
                            ToastUtils.showError(getActivity());
                        }
                    }
                })
                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                    }
                });
    }

    /**
     * Snackbar undo for a hidden talk. It calls leaveTalk on an io thread and reloads the list
     * without the presence sync when that completes.
     */
    @SuppressWarnings("convert2Lambda")
    final void hideTalkWithUndo(final SyncRecord talk, final TalkRowHolder holder, final int resId) {
        snackbar = SnackbarHelper.createActionSnackbar(getActivity(), resId, R.string.snack_undo, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showLoadingDialog();
                // The undo runs as a Completable on the io thread with results on the main thread.
                // Failures are only logged, after which the loading dialog is hidden.
                DisposableManager.add(Completable.fromAction(() -> getSyncService().leaveTalk(talk.getDescription()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                loadTalks(false);
                                hideMainMenu();
                            }

                            @Override
                            public void onError(final Throwable e) {
                                LOG.error(e.getMessage());
                                hideMainMenu();
                            }
                        }));
            }
        });
    }

    /**
     * Subtitle shown for this screen.
     */
    @Override
    protected int getSubtitleResId() {
        return R.string.title_talk_list;
    }

    /**
     * Enables the options menu, whose items are inflated in onCreateOptionsMenu.
     */
    @Override
    public boolean isOptionsMenuEnabled() {
        return true;
    }

    @Override
    protected boolean isMenuLocked() {
        return true;
    }
}
