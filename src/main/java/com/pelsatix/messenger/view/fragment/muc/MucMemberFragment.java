/*
 * Shows the member list of one group room, split into an owner section and a member section, and
 * lets permitted users select members and remove them from the room. The room is looked up by the
 * oid passed to newInstance and fetched from the server again on each resume. refreshRoom ends by
 * calling loadMembers, which rebuilds the rows, publishes presences and subscribes to profile
 * updates before handing the list to MemberAdapter. Selection state lives both in each
 * MemberItem's checked flag and in checkedItems, and these drive the delete menu item, the toolbar
 * style and the add button. Presence changes reach single rows through the viewHolders map that is
 * filled during binding.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.RoomUser;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.NotificationState;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Response.PublishPresences;
import com.pelsatix.messenger.service.MucDisabledException;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.service.MucNotEnabledException;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.BadgeHelper;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.PresenceResources;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;

/**
 * The read-state, summary and presence callbacks implemented here are registered in onResume and
 * removed in onPause, so they only arrive while the fragment is resumed.
 */
public final class MucMemberFragment extends BaseFragment2 implements MucMessageService.ReadStateListener, MucMessageService.SummaryListener, PresenceService.PresenceListener {

    /**
     * Key under which the ThrottleGuard tracks the talk fetch; refreshRoom clears it after each
     * server fetch of the room.
     */
    private static final String FETCH_TALKS_TASK_KEY = "fetchLatestTalks";
    /**
     * Bundle key for the room oid, written by newInstance and read back in onViewCreated and
     * onCreateOptionsMenu.
     */
    private static final String ROOM_OID_ARG = "roomOid";

    /**
     * Duration passed to fetchScheduler.setDuration for FETCH_TALKS_TASK_KEY, in whatever unit
     * ThrottleGuard uses.
     */
    private static final int TALKS_FETCH_INTERVAL = 60;

    private MemberAdapter adapter;
    private View progressArea;
    private TextView titleView;
    private ImageView talkIconView;
    /**
     * Current room, read by the error handlers, the title, the icon and the permission checks, so
     * it must be loaded in onViewCreated or onCreateOptionsMenu before any of them run.
     */
    private Transfer room;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Delete action from the options menu; it stays null until onCreateOptionsMenu runs, which is
     * why updateCancelMenu checks it.
     */
    private MenuItem cancelMenuItem;
    private long roomOid;
    /**
     * Members currently selected for removal, kept in step with each MemberItem.checked flag by
     * toggleSelection and loadMembers, and emptied after a removal attempt or before the invite
     * screen opens.
     */
    private List<MemberItem> checkedItems;
    /**
     * Maps a user name to the row holder last bound for it, so onPresenceChanged can update one
     * row's icon without rebinding the list; an entry goes stale when its row view is recycled for
     * another user.
     */
    private Map<String, RoomUserViewHolder> viewHolders;
    private FloatingActionButton addButton;
    /**
     * Created in onViewCreated, which runs before onResume calls refreshRoom, the first method
     * that uses it.
     */
    private ThrottleGuard fetchScheduler;
    private TaggedLogger logger;

    /**
     * Creates the adapter and collections up front so they exist before any lifecycle or listener
     * callback touches them.
     */
    public MucMemberFragment() {
        adapter = new MemberAdapter();
        checkedItems = new LinkedList<>();
        viewHolders = new HashMap<>();
        logger = TaggedLogger.forClass(MucMemberFragment.class);
    }

    /**
     * Sends the selected users to the server through updateRoomMembers. On success it reloads the
     * members; on failure it maps the REST error to a message. In both cases the selection state
     * is reset afterwards.
     */
    private void removeSelectedMembers() {
        // With nothing selected, no request is sent and the toolbar and add button are left as
        // they are.
        if (CollectionChecks.isEmpty(checkedItems)) {
            return;
        }
        final List<RoomUser> selectedUsers = new ArrayList<>(checkedItems.size());
        // Header rows carry no user, so they are filtered out before the request is built; only
        // real members reach updateRoomMembers.
        for (final MemberItem item : checkedItems) {
            if (!item.isOwnerHeader && !item.isMemberHeader) {
                selectedUsers.add(item.user);
            }
        }

        // Execute requests.
        getAsyncManager()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Update room members on the server.
                        getSettingsService().updateRoomMembers(roomOid, selectedUsers);
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // The cancel item is refreshed only when editing is allowed; otherwise it
                        // keeps the visibility that loadMembers gave it.
                        if (canEditMembers()) {
                            updateCancelMenu();
                        }
                        ToastUtils.show(getActivity(), R.string.toast_info_muc_member_deleted);

                        // Load the updated room members.
                        loadMembers();
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable throwable) {
                        // 401 shows an expiry error and stays on this screen. 400 and 404 mean the
                        // user already left or the room is gone, so the unread state is cleared
                        // and the screen goes home. 403 only reports the restriction. 409 reports
                        // a version mismatch and reloads the room through refreshRoom. Any other
                        // status falls back to FragmentErrorHandler.
                        if (throwable instanceof RestErrorException) {
                            HttpStatus status = ((RestErrorException) throwable).getHttpStatus();
                            switch (status) {
                                case UNAUTHORIZED:
                                    ToastUtils.showError(getContext(), R.string.toast_error_account_expired);
                                    break;
                                case BAD_REQUEST:
                                    getSettingsService().clearRoomUnread(room.getPath());
                                    showToastAndGoHome(R.string.toast_error_muc_already_left);
                                    break;
                                case NOT_FOUND:
                                    getSettingsService().clearRoomUnread(room.getPath());
                                    showToastAndGoHome(R.string.toast_error_muc_removed);
                                    break;
                                case FORBIDDEN:
                                    ToastUtils.showError(getContext(), R.string.toast_error_muc_edit_restricted);
                                    break;
                                case CONFLICT:
                                    ToastUtils.showError(getContext(), R.string.toast_error_room_version_mismatch);
                                    refreshRoom();
                                    break;
                                default:
                                    super.handleError(throwable);
                            }
                        } else if (throwable instanceof NotFoundRestException) {
                            getSettingsService().clearRoomUnread(room.getPath());
                            showToastAndGoHome(R.string.toast_error_muc_removed);
                        } else {
                            super.handleError(throwable);
                        }
                    }
                }).addCompletionListener(new CompletionListener() {
            // Runs after success and after failure, so the selection list is emptied and the
            // normal toolbar and add button come back even when the request failed.
            @Override
            public void onComplete() {
                checkedItems.clear();
                applyPrimaryToolbarStyle();
                addButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reads the room from the server on a background task, trying an organization sync first. On
     * success the new room replaces the field. On failure the error is mapped and the room is
     * reloaded from local storage. In both cases the spinner stops and the title and members are
     * reloaded.
     */
    private void refreshRoom() {
        getAsyncManager().submit(new Callable<Transfer>() {
                    @Override
                    public Transfer call() throws Exception {

                        // Update organizations.
                        try {
                            getOrganizationService().syncOrganization();
                        } catch (Exception e) {
                            logger.debug("fail to fetch organizations.");
                        }
                        Transfer updatedRoom = getSettingsService().fetchRoomFromServer(room.getPath());
                        // Clears the throttle entry for the talk fetch once the room has been
                        // fetched.
                        fetchScheduler.clear(FETCH_TALKS_TASK_KEY);


                        return updatedRoom;
                    }
                }).addResultListener(new ResultListener<Transfer>() {
                    @Override
                    public void onResult(Transfer updatedRoom) {
                        room = updatedRoom;
                    }
                }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable throwable) {
                        if (throwable instanceof RestErrorException) {
                            HttpStatus status = ((RestErrorException) throwable).getHttpStatus();
                            switch (status) {
                                case UNAUTHORIZED:
                                    showToastAndGoHome(R.string.toast_error_account_expired);
                                    break;
                                case BAD_REQUEST:
                                    getSettingsService().clearRoomUnread(room.getPath());
                                    showToastAndGoHome(R.string.toast_error_muc_already_left);
                                    break;
                                case NOT_FOUND:
                                    getSettingsService().clearRoomUnread(room.getPath());
                                    showToastAndGoHome(R.string.toast_error_muc_removed);
                                    break;
                                default:
                                    super.handleError(throwable);
                            }
                        } else if (throwable instanceof NotFoundRestException) {
                            getSettingsService().clearRoomUnread(room.getPath());
                            showToastAndGoHome(R.string.toast_error_muc_removed);
                        } else {
                            super.handleError(throwable);
                        }

                        // Whatever the error was, the cached room is replaced by the locally
                        // stored copy for roomOid, so the title and member loads that follow use
                        // local data.
                        room = getSettingsService().findRoomById(roomOid);
                    }
                })
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        // Stops the pull-to-refresh spinner; this also runs when the refresh came
                        // from onResume or from a listener callback.
                        swipeRefreshLayout.setRefreshing(false);
                        updateTitle();
                        loadMembers();
                    }
                });
    }

    @Override
    public void onRoomRead(String roomId) {
        return;
    }

    /**
     * Header rows have no user, and createItemView renders them from these flags alone.
     */
    private MemberItem createMemberHeader() {
        final MemberItem item = new MemberItem();
        item.isMemberHeader = true;
        return item;
    }

    /**
     * Empty variants make createItemView show the no-member or no-owner placeholder text instead
     * of the section title.
     */
    private MemberItem createEmptyMemberHeader() {
        final MemberItem item = createMemberHeader();
        item.isEmptyHeader = true;
        return item;
    }

    private MemberItem createEmptyOwnerHeader() {
        final MemberItem item = createOwnerHeader();
        item.isEmptyHeader = true;
        return item;
    }

    private MemberItem createOwnerHeader() {
        final MemberItem item = new MemberItem();
        item.isOwnerHeader = true;
        return item;
    }

    /**
     * Editing is blocked for a synced room. Otherwise the device's getMucMaxRoomCount value picks
     * the rule: 1 allows anyone, 2 allows only the owner, and any other value allows nobody. For
     * example, a value of 2 with a current user who does not match the room's getMimeType yields
     * false.
     */
    final boolean canEditMembers() {
        if (getSession().isSynced()) {
            return false;
        }
        boolean editable = false;
        switch (getDeviceService().getMucMaxRoomCount()) {
            case 1:
                editable = true;
                break;
            case 2:
                editable = isOwner();
                break;
            default:
                editable = false;
        }
        return editable;
    }

    /**
     * Loads the stored members for roomOid off the UI thread and rebuilds the rows with headers
     * and restored selection. It publishes presences before the rows are shown, and starts the
     * profile subscription right away without waiting for that publish.
     */
    private void loadMembers() {
        progressArea.setVisibility(View.VISIBLE);

        getAsyncManager()
                .submit(new Callable<List<RoomUser>>() {
                    @Override
                    public List<RoomUser> call() throws Exception {
                        return getSettingsService().findMessagesByRoomId(roomOid);
                    }
                })
                .addResultListener(new ResultListener<List<RoomUser>>() {
                    @Override
                    public void onResult(final List<RoomUser> members) {
                        // The list is refilled below from the carried-over checked flags, so a
                        // selection survives a reload as long as the user is still a member.
                        checkedItems.clear();
                        if (CollectionChecks.isNotEmpty(members)) {
                            final List<MemberItem> current = adapter.getItems();
                            final List<MemberItem> items = new ArrayList<>(members.size());
                            boolean findOwner = false;
                            for (final RoomUser member : members) {
                                MemberItem item = new MemberItem();
                                item.user = member;

                                // Check the status of the past.
                                if (CollectionChecks.isNotEmpty(current)) {
                                    for (MemberItem entry : current) {
                                        if (!entry.isOwnerHeader && !entry.isMemberHeader) {
                                            if (entry.user.getName().equals(member.getName())) {
                                                item.checked = entry.checked;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (item.checked) {
                                    checkedItems.add(item);
                                }

                                // Organization visibility is looked up once per load, so the
                                // adapter can choose the region text during binding without
                                // another lookup.
                                boolean isOrganizationPublic = getOrganizationService().hasOrganization(member.getCity());
                                item.isOrganizationPublic = isOrganizationPublic;

                                // The member whose name equals the room's getMimeType value is
                                // treated as the owner and moved to the front.
                                if (getSession().getMimeType().equals(item.user.getName())) {
                                    items.add(0, item);
                                    findOwner = true;
                                } else {
                                    items.add(item);
                                }
                            }
                            // Example with owner O and member B: the list [O, B] becomes
                            // [OwnerHeader, O, B] and then [OwnerHeader, O, MemberHeader, B]. With
                            // only O it becomes [OwnerHeader, O, MemberHeader], size 3, so an
                            // empty member header is appended at index 3. Inserting at index 2
                            // assumes exactly one owner row sits at index 1.
                            if (findOwner) {
                                items.add(0, createOwnerHeader());
                                items.add(2, createMemberHeader());
                                if (items.size() < 4) {
                                    items.add(3, createEmptyMemberHeader());
                                }
                            } else {
                                // Without an owner, [B, C] becomes [OwnerHeader, EmptyOwnerHeader,
                                // MemberHeader, B, C].
                                items.add(0, createOwnerHeader());
                                items.add(1, createEmptyOwnerHeader());
                                items.add(2, createMemberHeader());
                            }

                            // The adapter is filled only in the completion listener of this
                            // publish, so rows appear even if publishing fails, and only after it
                            // ends.
                            getAsyncManager()
                                    .submit(new Callable<PublishPresences>() {
                                        @Override
                                        public PublishPresences call() throws Exception {
                                            // Publish presences.
                                            List<String> userIds = collectMemberIds(items);
                                            // collectMemberIds skips headers and active users, so
                                            // only the names of inactive members are sent.
                                            return getFileService().publishPresences(userIds);
                                        }
                                    })
                                    .addResultListener(new ResultListener<PublishPresences>() {
                                        @Override
                                        public void onResult(PublishPresences result) {
                                            // Apply published presences.
                                            getFileService().applyPublishedPresences(result);
                                        }
                                    })
                                    .addCompletionListener(new CompletionListener() {
                                        @Override
                                        public void onComplete() {
                                            // Set items.
                                            adapter.setItems(items);
                                            progressArea.setVisibility(View.GONE);
                                        }
                                    });

                            // Subscribing presences after loading members.
                            subscribePresences(collectMemberIdsWithRoom(items));
                        } else {
                            // A null or empty result clears the list and hides the progress area;
                            // no headers are shown.
                            adapter.clear();
                            progressArea.setVisibility(View.GONE);
                        }
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()))
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        // Runs after success and after failure: the cancel item follows the
                        // selection when editing is allowed and is hidden otherwise.
                        if (canEditMembers()) {
                            updateCancelMenu();
                        } else {
                            cancelMenuItem.setVisible(false);
                        }
                    }
                });
    }

    private void updateTitle() {
        titleView.setText(room.getName());
    }

    /**
     * Shows the delete action only while at least one member is selected.
     */
    private void updateCancelMenu() {
        int size = checkedItems.size();
        if (cancelMenuItem != null) {
            cancelMenuItem.setVisible(size > 0);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's layout space when editing is not allowed.
     */
    private void updateAddButton() {
        if (canEditMembers()) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the dialog in the base class's loadingView field. The negative-button listener
     * dismisses it and starts the removal, returning null as the Unit result.
     */
    private void showDeleteConfirmDialog() {
        loadingView = new ConfirmDialog(this, R.string.dialog_message_confirm_muc_member_delete);
        ((ConfirmDialog) loadingView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                loadingView.dismiss2();
                removeSelectedMembers();
                return null;
            }
        });
        ((ConfirmDialog) loadingView).show2();
    }

    /**
     * Installs a custom action bar view holding the room title and icon. Tapping the title shows
     * the room name in a toast placed at the title's position on screen.
     */
    private void setupActionBarView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View v = layoutInflater.inflate(R.layout.custom_action_bar_muc, null);
        getSupportActionBarCompat().setCustomView(v);

        titleView = v.findViewById(R.id.actionBarTitle);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(getContext(), getSession().getName(), Toast.LENGTH_SHORT);
                // getLocationOnScreen fills in the x and y of the title's top-left corner, which
                // become the toast's offset from START|TOP gravity.
                int[] location = new int[2];
                titleView.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                toast.setGravity(Gravity.START | Gravity.TOP, x, y);
                toast.show();
            }
        });

        talkIconView = v.findViewById(R.id.talkIcon);
        View talkArea = v.findViewById(R.id.customActionBarArea);
        talkArea.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the current fragment with a new talk list; the host activity must be a MainActivity
     * for the cast to hold.
     */
    private void showHomeFragment() {
        TalkListFragment homeFragment = TalkListFragment.newInstance();
        ((MainActivity) getActivity()).replaceFragment(homeFragment);
    }

    @Override
    protected boolean shouldHideToolbarTitle() {
        return true;
    }

    @Override
    protected void onPasswordDismissed() {
        try {
            getNetworkService().checkMucEnabled();
            getDeviceService().requireMucEnabled();

        } catch (MucNotEnabledException | MucDisabledException e) {
            // If either check fails, the method returns before any server request is made.
            showToastAndGoHome(R.string.message_room_not_enable);
            return;
        }
        updateAddButton();
        fetchRoomFromServer(room.getPath());
    }

    /**
     * Returns the room, not a session object; canEditMembers, loadMembers and updateRoomIcon read
     * the room through it.
     */
    public Transfer getSession() {
        return room;
    }

    /**
     * Reads the room from storage by oid instead of using the field, then compares the current
     * user id with that stored room's getMimeType value.
     */
    public boolean isOwner() {
        Transfer room = getSettingsService().findRoomById(this.room.getOid());
        final String userId = getCurrentUserId();
        return userId.equals(room.getMimeType());
    }

    /**
     * Loads the room's picture, keyed by its path, into the action bar icon with ic_room_white as
     * the placeholder; it runs again after profile versions are synced.
     */
    void updateRoomIcon() {
        loadProfileImage(getSession().getPath(),
                talkIconView,
                ProfileImage.Size.MEDIUM.getValue(),
                R.drawable.ic_room_white);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.room_user, menu);
        cancelMenuItem = menu.findItem(R.id.mucCancel);

        roomOid = getArguments().getLong(ROOM_OID_ARG);
        room = getSettingsService().findRoomById(roomOid);

        if (canEditMembers()) {
            updateCancelMenu();
        } else {
            cancelMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_list, container, false);
        addButton = (FloatingActionButton) v.findViewById(R.id.addButton);
        addButton.setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                openInviteScreen(room.getPath());
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.light_blue_500);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRoom();
            }
        });
        progressArea = v.findViewById(R.id.searchProgressBarArea);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        KeyboardUtils.hideKeyboard(getActivity());
        if (ClickGuard.allowClick()) {

            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
                case R.id.mucCancel:
                    showDeleteConfirmDialog();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSettingsService().removeReadStateListener(this);
        getSettingsService().removeSummaryListener(this);
        getFileService().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getSettingsService().addReadStateListener(this);
        getSettingsService().addSummaryListener(this);
        getFileService().addListener(this);
        updateTitle();
        refreshRoom();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swipe refresh is enabled only while the first row is the first visible item, so
        // scrolling back up inside the list does not start a refresh.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                if (firstVisibleItem == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        // Reads the room from the arguments written by newInstance; everything set up below
        // depends on it.
        roomOid = getArguments().getLong(ROOM_OID_ARG);
        room = getSettingsService().findRoomById(roomOid);

        setupActionBarView();
        updateRoomIcon();
        updateAddButton();
        setListAdapter(adapter);

        // Create a throttle for fetching the latest talks.
        fetchScheduler = new ThrottleGuard(getAppContainer(), "roomUserList");
        fetchScheduler.setDuration(FETCH_TALKS_TASK_KEY, TALKS_FETCH_INTERVAL);
    }

    /**
     * Returns the names of members whose isActive is false; headers have a null user and are
     * skipped. Example: rows [OwnerHeader, A active, MemberHeader, B inactive] give [B].
     */
    private List<String> collectMemberIds(List<MemberItem> items) {
        final List<String> userIds = new ArrayList<>(items.size());
        for (final MemberItem item : items) {
            if (item.user != null && !item.user.isActive()) {
                userIds.add(item.user.getName());
            }
        }
        return userIds;
    }

    /**
     * Shows an error toast, then navigates to the talk list; used wherever the room can no longer
     * be shown.
     */
    private void showToastAndGoHome(int resId) {
        ToastUtils.showError(getActivity(), resId);
        showHomeFragment();
    }

    /**
     * Opens a talk with the member identified by name and e-mail, shown through MainActivity.
     */
    final void showMemberDetail(String userId, String userMail) {
        TalkFragment talkFragment = TalkFragment.newInstance(userId, userMail);
        ((MainActivity) getActivity()).showFragment(talkFragment, 1);
    }


    /**
     * Fetches the room in the background without using the result. Only failures are acted on,
     * with the same status mapping as refreshRoom but no fallback to local storage.
     */
    private void fetchRoomFromServer(final String roomJid) {
        getAsyncManager()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getSettingsService().fetchRoomFromServer(roomJid);
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable throwable) {
                        if (throwable instanceof RestErrorException) {
                            HttpStatus status = ((RestErrorException) throwable).getHttpStatus();
                            switch (status) {
                                case UNAUTHORIZED:
                                    showToastAndGoHome(R.string.toast_error_account_expired);
                                    break;
                                case BAD_REQUEST:
                                    getSettingsService().clearRoomUnread(room.getPath());
                                    showToastAndGoHome(R.string.toast_error_muc_already_left);
                                    break;
                                case NOT_FOUND:
                                    getSettingsService().clearRoomUnread(room.getPath());
                                    showToastAndGoHome(R.string.toast_error_muc_removed);
                                    break;
                                default:
                                    super.handleError(throwable);
                            }
                        } else if (throwable instanceof NotFoundRestException) {
                            getSettingsService().clearRoomUnread(room.getPath());
                            showToastAndGoHome(R.string.toast_error_muc_removed);
                        } else {
                            super.handleError(throwable);
                        }
                    }
                });
    }

    /**
     * Clears the checked flag on every selected row before leaving, so loadMembers cannot carry a
     * selection back when this screen returns. It then opens MucMemberEditFragment in INVITE mode
     * with an empty preset list.
     */
    private void openInviteScreen(String path) {
        for (MemberItem checkedItem : checkedItems) {
            checkedItem.checked = false;
        }
        checkedItems.clear();

        MucMemberEditFragment mucMemberEditFragment = MucMemberEditFragment.newInstance(path, Operation.INVITE, new ArrayList<>());
        ((MainActivity) getActivity()).showFragment(mucMemberEditFragment, 1);
    }

    @Override
    public void onRoomUnread(String roomId) {
        if (!room.getPath().equals(roomId)) {
            return;
        }

        // Reload the room.
        room = getSettingsService().getRoom(roomId);
        updateTitle();
    }

    @Override
    public void onRoomMembersUpdated(String roomPath, List<String> rooms) {
        if (!roomPath.equals(room.getPath())) {
            // Returns if the update is for another room.
            return;
        }

        // Reload members.
        loadMembers();
    }

    /**
     * Works like collectMemberIds but includes every member regardless of isActive, plus the room
     * path at the end. Example: rows with users A and B give [A, B, roomPath].
     */
    private List<String> collectMemberIdsWithRoom(final List<MemberItem> items) {
        final List<String> userIds = new ArrayList<>(items.size());
        for (final MemberItem item : items) {
            if (item.user != null) {
                userIds.add(item.user.getName());
            }
        }

        // Subscribe the current room as well.
        userIds.add(room.getPath());
        return userIds;
    }

    /**
     * Syncs profile versions for the given ids off the UI thread. On success it redraws the rows
     * and the room icon so new pictures show; no failure listener is attached here.
     */
    void subscribePresences(final List<String> userIds) {
        getAsyncManager()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getProfileService().syncProfileVersions(userIds);
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        adapter.notifyDataSetChanged();
                        updateRoomIcon();
                    }
                });
    }

    /**
     * Only JOINED and INVITED get their own label; every other status uses room_status_unknown,
     * while getStatusBackground tells more states apart.
     */
    private int getStatusText(MucStatus status) {
        int resource;
        switch (status) {
            case JOINED:
                resource = R.string.room_status_joined;
                break;
            case INVITED:
                resource = R.string.room_status_invite;
                break;
            default:
                resource = R.string.room_status_unknown;
        }
        return resource;
    }

    /**
     * Maps five statuses to their own shapes and anything else to the unknown shape.
     */
    private int getStatusBackground(MucStatus status) {
        int resource;
        switch (status) {
            case JOINED:
                resource = R.drawable.shape_room_status_joined;
                break;
            case INVITED:
                resource = R.drawable.shape_room_status_invite;
                break;
            case REJECTED:
                resource = R.drawable.shape_room_status_rejected;
                break;
            case WITHDREW:
                resource = R.drawable.shape_room_status_withdrew;
                break;
            case CANCELED:
                resource = R.drawable.shape_room_status_canceled;
                break;
            default:
                resource = R.drawable.shape_room_status_unknown;
        }
        return resource;
    }

    private void showRoomStatusScreen(String username, MucStatus status) {
        MucFragment mucFragment = MucFragment.newInstance(username, status);
        getMainActivity().showFragment(mucFragment, 1);
    }

    @Override
    public void onPresenceChanged(final String userId, Status status, boolean starred) {

        handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Returns if there is no holder.
                        final RoomUserViewHolder holder = viewHolders.get(userId);
                        if (holder == null) {
                            return;
                        }

                        //Removing the unowned holder from viewHolders.
                        if (!userId.equals(holder.itemId)) {
                            // A holder that has since been bound to another user is dropped from
                            // the map rather than updated, because the view was recycled.
                            viewHolders.remove(userId);
                            return;
                        }

                        // A locally cached user is used directly. Otherwise the user is loaded in
                        // the background and the icon is set once it arrives, if the result is
                        // non-null.
                        final Message2 message = getSmartDeviceService().findLocalUser(userId);
                        if (message != null) {
                            holder.presenceImage.setImageResource(getContactPresenceIcon(message));
                        } else {
                            getAsyncManager()
                                    .submit(new Callable<Message2>() {
                                        @Override
                                        public Message2 call() throws Exception {
                                            return getSmartDeviceService().loadUser(userId);
                                        }
                                    })
                                    .addResultListener(new ResultListener<Message2>() {
                                        @Override
                                        public void onResult(Message2 message) {
                                            if (message != null) {
                                                holder.presenceImage.setImageResource(getContactPresenceIcon(message));
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Binds either a section header or a member row into row_room_user. Because views are
     * recycled, both branches set the visibility of each child so nothing carries over from the
     * view's previous use.
     */
    final class MemberAdapter extends ItemListAdapter<MemberItem> {

        @Override
        protected View createItemView(int position, final MemberItem item, View convertView, ViewGroup parent) {

            // Reuses convertView when one is given; RoomUserViewHolder.from is called on every
            // bind, reused views included.
            final View view = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.row_room_user, parent, false);
            final RoomUserViewHolder holder = RoomUserViewHolder.from(view);

            // Headers hide every part and drop the click listeners, then reveal one title. That is
            // the plain divider for a section, or the no-owner or no-member placeholder with
            // itemView shown for an empty header.
            if (item.isOwnerHeader || item.isMemberHeader) {
                // Hide all items.
                holder.itemView.setVisibility(View.GONE);
                holder.imageGroupView.setVisibility(View.GONE);
                holder.userImage.setVisibility(View.GONE);
                holder.presenceImage.setVisibility(View.GONE);
                holder.userName.setVisibility(View.GONE);
                holder.organizationName.setVisibility(View.GONE);
                holder.unreadCount.setVisibility(View.GONE);
                holder.roomInStatus.setVisibility(View.GONE);
                holder.noUserDividerTitle.setVisibility(View.GONE);
                holder.dividerTitle.setVisibility(View.GONE);
                holder.wholeView.setOnClickListener(null);
                holder.wholeView.setOnLongClickListener(null);

                if (item.isOwnerHeader) {
                    if (item.isEmptyHeader) {
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.noUserDividerTitle.setVisibility(View.VISIBLE);
                        holder.noUserDividerTitle.setText(R.string.muc_divider_no_owner);
                        ViewHighlighter.highlight(getActivity(), view, R.color.background);

                    } else {
                        holder.dividerTitle.setVisibility(View.VISIBLE);
                        holder.dividerTitle.setText(R.string.muc_divider_owner);
                        ViewHighlighter.highlight(getActivity(), view, R.color.gray_500);
                    }
                } else {
                    if (item.isEmptyHeader) {
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.noUserDividerTitle.setVisibility(View.VISIBLE);
                        holder.noUserDividerTitle.setText(R.string.muc_divider_no_member);
                        ViewHighlighter.highlight(getActivity(), view, R.color.background);
                    } else {
                        holder.dividerTitle.setVisibility(View.VISIBLE);
                        holder.dividerTitle.setText(R.string.muc_divider_member);
                        ViewHighlighter.highlight(getActivity(), view, R.color.gray_500);
                    }
                }
            } else {
                // Show all items.
                holder.itemView.setVisibility(View.VISIBLE);
                holder.imageGroupView.setVisibility(View.VISIBLE);
                holder.userImage.setVisibility(View.VISIBLE);
                holder.presenceImage.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.VISIBLE);
                holder.organizationName.setVisibility(View.VISIBLE);
                holder.unreadCount.setVisibility(View.VISIBLE);
                holder.roomInStatus.setVisibility(View.VISIBLE);

                holder.dividerTitle.setVisibility(View.GONE);
                holder.noUserDividerTitle.setVisibility(View.GONE);

                // Registers this row for onPresenceChanged and stamps the holder with its current
                // user, so a stale map entry can be detected later.
                viewHolders.put(item.user.getName(), holder);
                holder.itemId = item.user.getName();

                // Checked rows get the selection colour and a checkmark in place of the avatar.
                if (item.checked) {
                    ViewHighlighter.highlight(getActivity(), view, R.color.itemcheckdcolor);
                } else {
                    ViewHighlighter.highlight(getActivity(), view, R.color.background);
                }

                final RoomUser user = item.user;

                // Load profile image.
                if (item.checked) {
                    holder.userImage.setImageResource(R.drawable.ic_row_checkmark);
                } else {
                    loadProfileImage(
                            user.getName(),
                            holder.userImage,
                            ProfileImage.Size.MEDIUM.getValue(),
                            getAvatarDrawableRes(user.isActive()));
                }

                // Show presence image.
                if (!user.getName().equals(getCurrentUserId()) && !item.checked) {
                    // Presence is shown only on unchecked rows of other users; getPresenceIcon
                    // returns 0 for active users.
                    final int resourceId = getPresenceIcon(item);
                    holder.presenceImage.setImageResource(resourceId);
                } else {
                    holder.presenceImage.setVisibility(View.GONE);
                }

                // Show user's information.
                holder.userName.setText(user.getEmail());
                // A long press opens a profile dialog only while connected to the server, and the
                // event is consumed either way. For other users the dialog adds an open-talk
                // action when isSucEnabled and a select action when editing is allowed. Both
                // actions run after a 300 ms delay and then dismiss the dialog.
                holder.wholeView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View clickedView) {
                        if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                            return true;
                        }
                        final View dialogView = createProfileDialog(user.getName(), user.getEmail());

                        if (!user.getName().equals(getCurrentUserId())) {
                            if (getNetworkService().isSucEnabled()) {
                                dialogView.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
                                dialogView.findViewById(R.id.openTalk).setOnClickListener(new ClickGuardAltListener() {
                                    @Override
                                    protected void onGuardedClick(View v) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMemberDetail(user.getName(), user.getEmail());
                                                dismissAlertDialog();
                                            }
                                        }, 300L);
                                    }
                                });
                            }
                            if (canEditMembers()) {
                                dialogView.findViewById(R.id.selectArea).setVisibility(View.VISIBLE);
                                dialogView.findViewById(R.id.selectArea).setOnClickListener(new ClickGuardAltListener() {
                                    @Override
                                    protected void onGuardedClick(View v) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggleSelection(view, holder, item);
                                                dismissAlertDialog();
                                            }
                                        }, 300L);
                                    }
                                });
                            }
                        }
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setView(dialogView)
                                .show();
                        // Widens the dialog to the full screen width after show, once its window
                        // exists.
                        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                        return true;
                    }
                });

                // Region text is shown only for members whose organization lookup in loadMembers
                // succeeded.
                if (item.isOrganizationPublic) {
                    holder.organizationName.setText(user.getRegion());
                } else {
                    holder.organizationName.setText(R.string.organization_not_public);
                }

                // Inactive members show a badge with getPoints as the count, styled by whether the
                // count is above zero. Active members keep the badge's space but hide it.
                if (!user.isActive()) {
                    // Show user unread badge.
                    long unreadCount = user.getPoints();
                    String formattedCount = BadgeHelper.formatCount(unreadCount);
                    int badgeResource = BadgeHelper.getBadgeResource(0 < unreadCount);
                    holder.unreadCount.setText(formattedCount);
                    holder.unreadCount.setBackgroundResource(badgeResource);
                } else {
                    holder.unreadCount.setVisibility(View.INVISIBLE);
                }

                // The status is decoded from getScore and drives both the label and the badge
                // shape.
                final MucStatus status = MucStatus.toMucStatus(user.getScore());
                int textResource = getStatusText(status);
                holder.roomInStatus.setText(textResource);
                int backgroundResource = getStatusBackground(status);
                holder.roomInStatus.setBackgroundResource(backgroundResource);

                // A single tap toggles the selection after 300 ms, but the listener is set only
                // when editing is allowed at bind time.
                if (canEditMembers()) {
                    // Toggle the selection on click.
                    holder.wholeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toggleSelection(view, holder, item);
                                }
                            }, 300L);
                            return;
                        }
                    });
                }

            }
            return view;
        }
    }


    /**
     * Toggles one member's selection and updates its row, the checked list, the cancel item, the
     * toolbar and the add button; the current user can never be selected.
     */
    private void toggleSelection(View view, RoomUserViewHolder holder, MemberItem item) {
        final String userId = item.user.getName();
        if (userId.equals(getCurrentUserId())) {
            return;
        }
        if (item.checked) {
            // Remove from the selected users.
            for (Iterator<MemberItem> it = checkedItems.iterator(); it.hasNext(); ) {
                final MemberItem selected = it.next();
                // Removal matches by user name, so every entry with the same name is dropped.
                if (selected.user.getName().equals(item.user.getName())) {
                    it.remove();
                }
            }

            ViewHighlighter.highlight(getActivity(), view, R.color.background);
        } else {
            // Add to the selected users.
            ViewHighlighter.highlight(getActivity(), view, R.color.itemcheckdcolor);
            checkedItems.add(item);
        }

        // The flag flips after the list update, so the branches below read the new state.
        item.checked = !item.checked;

        if (item.checked) {
            holder.userImage.setImageResource(R.drawable.ic_row_checkmark);
        } else {
            loadProfileImage(
                    item.user.getName(),
                    holder.userImage,
                    ProfileImage.Size.MEDIUM.getValue(),
                    getAvatarDrawableRes(item.user.isActive()));
        }

        if (!item.user.getName().equals(getCurrentUserId()) && !item.checked) {
            holder.presenceImage.setVisibility(View.VISIBLE);
        } else {
            holder.presenceImage.setVisibility(View.GONE);
        }

        if (canEditMembers()) {
            updateCancelMenu();
        }

        // Any selection switches to the selection toolbar and hides the add button; the last
        // deselection restores both.
        int size = checkedItems.size();
        if (size > 0) {
            applyToolbarStyle();
            addButton.setVisibility(View.GONE);
        } else {
            applyPrimaryToolbarStyle();
            addButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns 0 for active users. For others, the presence stored under the user's name supplies
     * the status and the enabled flag. If findPresence returns null, dereferencing it throws the
     * declared NullPointerException.
     */
    private int getPresenceIcon(MemberItem item) throws NullPointerException {
        RoomUser user = item.user;
        int resourceId = 0;
        if (!user.isActive()) {
            NotificationState state = getFileService().findPresence(user.getName());
            resourceId = PresenceResources.presenceIcon(Status.toStatus(state.getCount()), state.isEnabled());
        }
        return resourceId;
    }

    /**
     * Does the same lookup keyed by the message's sender name, and returns 0 when the message is
     * starred.
     */
    private int getContactPresenceIcon(Message2 message) {
        int resource = 0;
        if (!message.isStarred()) {
            NotificationState state = getFileService().findPresence(message.getSenderName());
            resource = PresenceResources.presenceIcon(Status.toStatus(state.getCount()), state.isEnabled());
        }

        return resource;
    }

    /**
     * One list row: either a member, with user set, or a header, with user null and one header
     * flag set; isEmptyHeader turns a header into a placeholder.
     */
    final class MemberItem {

        RoomUser user;

        /**
         * Selection flag, carried across reloads by matching user names.
         */
        boolean checked;

        /**
         * Set in loadMembers from the organization lookup of the user's city.
         */
        boolean isOrganizationPublic;

        boolean isOwnerHeader;

        boolean isMemberHeader;

        boolean isEmptyHeader;
    }

    /**
     * Stores the room oid in the fragment arguments, which Android keeps when the fragment is
     * recreated.
     */
    public static MucMemberFragment newInstance(long roomOid) {
        Bundle args = new Bundle();
        args.putLong(ROOM_OID_ARG, roomOid);
        MucMemberFragment fragment = new MucMemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRoomReadersUpdated(String roomName, Set<String> readers) {
        // Obtain the latest room information.
        refreshRoom();
    }

}
