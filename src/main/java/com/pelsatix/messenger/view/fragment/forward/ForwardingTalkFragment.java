/*
 * Lists recent talks as forwarding destinations, with the same tick-to-select rules as the room
 * list, and pages older talks in as the user scrolls. On resume and on pull-to-refresh,
 * showLoadingMore syncs talks through the presence service. When the resulting checkpoint is not
 * empty, loadTalks fetches a page on a background task and passes it to the adapter through
 * toDestinations. Scrolling to the last row calls loadMoreTalks, which syncs from the oldest known
 * timestamp, moves oldestTimestamp back and reloads. The flags firstLoad, loadingMore and hasMore
 * decide when these calls may run. The selection is a static list taken from the arguments and
 * capped by the member limit, and its size is shown on the parent's confirm button.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.SyncRecord;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.service.MessageCheckpoint;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.OperationRepetitionException;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ForwardingTalkFragment extends BaseFragment2 {

    private static final String FETCH_TALKS_TASK = "fetchLatestTalks";
    private static final int FETCH_INTERVAL = 60;
    private static final String SMALL_SIZE = "small";
    private static final String TALK_LIST_NAME = "talkList";
    private ListView listView;
    /**
     * A footer that is shown while loadMoreTalks runs and hidden when it completes.
     */
    View loadingArea;
    /**
     * Offset for the first page, set in onViewCreated to the network service's thread limit.
     */
    private int loadedCount;
    /**
     * Stays null until loadMoreTalks gets a non-empty checkpoint. Once it is set, loadTalks
     * switches from offset paging to getTalksBefore.
     */
    private Date oldestTimestamp;
    private TalkAdapter adapter = new TalkAdapter();
    private ThrottleGuard talkLoader;
    private TalkDateFormatter dateFormatter;
    /**
     * Set by the scroll listener and cleared only after the short pause that follows a load, so
     * one scroll to the end produces one request.
     */
    private boolean loadingMore = false;
    /**
     * Cleared when a sync returns an empty checkpoint; no code here sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Stays true until the first showLoadingMore completes. While true it blocks paging and makes
     * showLoadingMore show the loading message.
     */
    private boolean firstLoad = true;
    private SwipeRefreshLayout refreshLayout;
    private Button confirmButton;

    private static final TaggedLogger LOG = TaggedLogger.forClass(ForwardingTalkFragment.class);

    /**
     * Static, so the list is shared by every instance of this class and the last arguments read
     * replace it.
     */
    private static ArrayList<DisplayForwardingDestination> selectedDestinations;
    private static final String DESTINATIONS_ARG = "forwardingDestinationList";
    private int maxSelection;

    /**
     * Before any paging back, the offset is the larger of loadedCount and the talk list cursor's
     * end. With loadedCount 20 and a cursor end of 35, it calls getTalksByOffset(35); with a
     * cursor end of 10, or no cursor at all, it uses 20. Once oldestTimestamp is set, it fetches
     * the talks before that time instead. The page is converted and handed to adapter.setItems,
     * and failures go to the fragment error handler.
     */
    private void loadTalks() {
        getAsyncManager().submit(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() throws Exception {
                if (oldestTimestamp == null) {
                    MessageCheckpoint latest = TalkListFragment.latestTalkCursor;
                    if (latest != null && latest.getEnd() > loadedCount) {
                        return getPresenceService().getTalksByOffset(TalkListFragment.latestTalkCursor.getEnd());
                    }
                    return getPresenceService().getTalksByOffset(loadedCount);
                }
                return getPresenceService().getTalksBefore(oldestTimestamp);
            }
        }).addResultListener(new ResultListener<List<SyncRecord>>() {
            @Override
            public void onResult(List<SyncRecord> talks) {
                adapter.setItems(toDestinations(talks));
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()));
    }

    /**
     * Called from onResume and from pull-to-refresh. A sync whose checkpoint end is 0 skips
     * loadTalks and leaves the current rows in place. The completion step hides the message, turns
     * firstLoad off and stops the refresh spinner.
     */
    public void showLoadingMore() {

        if (firstLoad) {
            showLoadingMessage();
        }

        getAsyncManager().submit(new Callable<MessageCheckpoint>() {
            @Override
            public MessageCheckpoint call() throws Exception {
                return getPresenceService().syncTalks(getContext());
            }
        }).addResultListener(new ResultListener<MessageCheckpoint>() {
            @Override
            public void onResult(MessageCheckpoint checkpoint) {
                if (checkpoint.getEnd() != 0) {
                    loadTalks();
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                // A repeated operation gets its own toast instead of the default error handling.
                if (error instanceof OperationRepetitionException) {
                    ToastUtils.showOperationRepetition(getActivity());
                } else {
                    super.handleError(error);
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                hideLoadingMessage();
                // Turning firstLoad off here is what allows the scroll listener to start paging.
                firstLoad = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The sync starts from oldestTimestamp when it is known, and otherwise from the talk list
     * cursor's timestamp, both in milliseconds. When neither exists, a checkpoint with end 0 is
     * returned without calling the service, and the result step reads that as there being no more
     * talks.
     */
    public void loadMoreTalks() {

        getAsyncManager().submit(new Callable<MessageCheckpoint>() {
            @Override
            public MessageCheckpoint call() throws Exception {

                if (oldestTimestamp == null && TalkListFragment.latestTalkCursor == null) {
                    return new MessageCheckpoint(0, 0, null);
                }

                long ts = oldestTimestamp != null ?
                        oldestTimestamp.getTime() :
                        TalkListFragment.latestTalkCursor.getTimestamp().getTime();

                return getPresenceService().syncTalksSince(getContext(), ts);
            }
        }).addResultListener(new ResultListener<MessageCheckpoint>() {
            @Override
            public void onResult(MessageCheckpoint checkpoint) {
                // A non-empty checkpoint moves oldestTimestamp to its timestamp before loadTalks
                // runs, so that load uses getTalksBefore. An empty checkpoint sets hasMore to
                // false, which stops further paging.
                if (checkpoint.getEnd() != 0) {
                    oldestTimestamp = checkpoint.getTimestamp();
                    loadTalks();
                } else {
                    hasMore = false;
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                super.handleError(error);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                // This runs after success and after failure alike, so the footer is hidden either
                // way.
                loadingArea.setVisibility(View.GONE);
                // Short pause before another page may be requested
                getAsyncManager().submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt is swallowed, and the completion listener still clears
                            // loadingMore.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }).addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        loadingMore = false;
                    }
                });
            }
        });
    }

    protected TalkAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.base_list, container, false);

        // The parent fragment's view must already exist, because the confirm button belongs to it.
        confirmButton = (Button) getParentFragment().getView().findViewById(R.id.messageForwardingConfirmationButton);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        refreshLayout.setColorSchemeResources(R.color.light_blue_500);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull does a full sync through showLoadingMore, not a page load.
                showLoadingMore();
            }
        });

        loadingArea = v.findViewById(R.id.pastObjectLoadingArea);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new formatter is made on every resume and its boundaries are updated before
        // showLoadingMore runs, so rows bound by the coming load use fresh boundaries.
        dateFormatter = new TalkDateFormatter(getActivity());
        dateFormatter.updateBoundaries();

        showLoadingMore();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // Pull-to-refresh only while the list is at the top
                if (firstVisible == 0) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
                // Checks whether the last row is visible. With 10 as the first visible position, 8
                // visible rows and 18 in total, 10 + 8 equals 18, so a page is requested.
                // loadingMore is set before the call so that further scroll events skip this
                // branch.
                if (!firstLoad && !loadingMore && hasMore && firstVisible + visibleCount == totalCount) {
                    loadingMore = true;
                    loadingArea.setVisibility(View.VISIBLE);
                    loadMoreTalks();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        Serializable sendList = getArguments().getSerializable(DESTINATIONS_ARG);
        // A missing argument keeps whatever list the static field already holds.
        if (sendList != null) {
            selectedDestinations = (ArrayList<DisplayForwardingDestination>) sendList;
        }

        maxSelection = getNetworkService().getMemberLimit();

        // Registers a ThrottleGuard under TALK_LIST_NAME and gives the FETCH_TALKS_TASK entry a
        // duration of FETCH_INTERVAL.
        talkLoader = new ThrottleGuard(getAppContainer(), TALK_LIST_NAME);
        talkLoader.setDuration(FETCH_TALKS_TASK, FETCH_INTERVAL);

        // This value is the starting offset for loadTalks and the lower bound on it.
        loadedCount = getNetworkService().getThreadLimit();
    }

    private int iconFor(DisplayForwardingDestination s) {
        // Only MUC talks get the room icon; every other type value gets the person icon.
        return s.getType() == TalkType.MUC.getValue() ? R.drawable.ic_row_room : R.drawable.ic_person;
    }

    public static ForwardingTalkFragment newInstance(ArrayList<DisplayForwardingDestination> selectedForwardingDestinationList) {
        Bundle args = new Bundle();
        args.putSerializable(DESTINATIONS_ARG, selectedForwardingDestinationList);

        ForwardingTalkFragment f = new ForwardingTalkFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Copies each SyncRecord into a new destination, field by field as paired here, and keeps the
     * input order; an empty input gives an empty list. The body uses getMimeType when it has text
     * and falls back to getToken otherwise.
     */
    protected List<DisplayForwardingDestination> toDestinations(List<SyncRecord> talks) {
        List<DisplayForwardingDestination> destinations = new ArrayList<DisplayForwardingDestination>();
        for (SyncRecord talk : talks) {
            DisplayForwardingDestination destination = new DisplayForwardingDestination();
            destination.setJid(talk.getDescription());
            destination.setName(talk.getPath());
            destination.setType(talk.getPosition());
            destination.setMimeType(talk.getChecksum());

            if (StringUtils.hasText(talk.getMimeType())) {
                destination.setBody(talk.getMimeType());
            } else {
                destination.setBody(talk.getToken());
            }
            destination.setTimestamp(talk.getUpdatedAt());
            destinations.add(destination);
        }

        return destinations;
    }

    /**
     * Works the same way as in the room list: removal matches by jid, adding stops at maxSelection
     * with a toast, and the adapter refresh updates the confirm count.
     */
    protected void toggleDestination(DisplayForwardingDestination selected) {

        List<DisplayForwardingDestination> selectedList = selectedDestinations;

        if (selected.isChecked()) {

            selected.setChecked(false);
            String jid = selected.getJid();

            // find and remove
            DisplayForwardingDestination target = null;
            for (DisplayForwardingDestination s : selectedList) {
                if (jid.equals(s.getJid())) {
                    target = s;
                    break;
                }
            }
            if (target != null) {
                selectedList.remove(target);
            }

        } else {
            // The test is strictly less than, so the list can grow to exactly maxSelection
            // entries.
            if (selectedList.size() < maxSelection) {
                selected.setChecked(true);
                selectedList.add(selected);
            } else {
                ToastUtils.show(getActivity(), getString(R.string.toast_info_forwarding_destination_limit, maxSelection));
            }
        }

        // Update the list
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected boolean shouldHideToolbarTitle() {
        return true;
    }

    @Override
    protected boolean shouldShowProfile() {
        return false;
    }

    @Override
    protected boolean shouldShowSearch() {
        return false;
    }

    @Override
    protected int getToolbarBackgroundResId() {
        return 0;
    }

    protected final class TalkAdapter extends ItemListAdapter<DisplayForwardingDestination> {

        private TalkAdapter() {
        }

        @Override
        protected View createItemView(int position, final DisplayForwardingDestination u, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_talk, parent, false);
            }


            // The unread count and push icon are made INVISIBLE rather than GONE, so they keep
            // their space in the row layout.
            convertView.findViewById(R.id.rowUnreadCount).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.rowTalkPushImage).setVisibility(View.INVISIBLE);
            TalkRowHolder h = TalkRowHolder.of(convertView);

            // The highlight is reset on every bind because a recycled row may carry the previous
            // item's colour.
            if (u.isChecked()) {
                ViewHighlighter.highlight(getActivity(), h.container, R.color.itemcheckdcolor);
            } else {
                ViewHighlighter.highlight(getActivity(), h.container, R.color.background);
            }

            // A text stamp shows the fixed new-messages string, unless its body is a single
            // emoticon; that case falls through and is drawn by applyEmoticons.
            if (MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(u.getMimeType()) &&
                    !EmoticonHelper.isSingleEmoticon(u.getBody())) {
                h.body.setText(getResources().getText(R.string.new_messages_stamp));
            } else {
                Spannable body = EmoticonHelper.applyEmoticons(
                        getActivity(),
                        u.getBody(),
                        SMALL_SIZE);
                h.body.setText(body);
            }

            h.image.setImageResource(iconFor(u));
            // The jid is stored as a tag under the rowTalkPushImage id, so the background user
            // load can check that this image still belongs to the same talk before drawing.
            h.image.setTag(R.id.rowTalkPushImage, u.getJid());

            if (u.isChecked()) {
                h.image.setImageResource(R.drawable.ic_row_checkmark);
            } else {
                // Mark rows that are already in the shared selection
                for (DisplayForwardingDestination d : selectedDestinations) {
                    // A jid match also sets the row's own checked flag, so later binds and taps
                    // treat the row as selected.
                    if (d.getJid().equals(u.getJid())) {
                        h.image.setImageResource(R.drawable.ic_row_checkmark);
                        ViewHighlighter.highlight(getActivity(), h.container, R.color.itemcheckdcolor);
                        u.setChecked(true);
                    }
                }

                if (!u.isChecked()) {
                    // For SUC talks the avatar comes from the cached local user when one is found,
                    // using its sender name and a placeholder that depends on whether it is
                    // starred. Other types load by jid with the room placeholder.
                    if (TalkType.SUC == TalkType.toTalkType(u.getType())) {
                        Message2 entry = getSmartDeviceService().findLocalUser(u.getJid());

                        if (entry != null) {
                            loadProfileImage(entry.getSenderName(), h.image, ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(entry.isStarred()));
                        } else {
                            // Load the user in the background when it is not cached
                            DisposableManager.add(Single.fromCallable(new Callable<Message2>() {
                                @Override
                                public Message2 call() throws Exception {
                                    // The call runs on the io scheduler and its result is observed
                                    // on the main thread, so the ImageView can be touched safely
                                    // there. The subscription is registered with
                                    // DisposableManager.
                                    return getSmartDeviceService().loadUser(u.getJid());
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<Message2>() {
                                @Override
                                public void onSuccess(Message2 entry) {
                                    // A null user leaves the type icon in place.
                                    // A row rebound to another talk in the meantime is left alone.
                                    if (entry != null && u.getJid().equals(h.image.getTag(R.id.rowTalkPushImage))) {
                                        loadProfileImage(entry.getSenderName(), h.image, ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(entry.isStarred()));
                                    }
                                }

                                @Override
                                public void onError(Throwable error) {
                                    // A failed load is only logged, and the row keeps its type
                                    // icon.
                                    LOG.error("fetchUser", error);
                                }
                            }));
                        }
                    } else {
                        loadProfileImage(u.getJid(), h.image, ProfileImage.Size.MEDIUM.getValue(), R.drawable.ic_row_room);
                    }
                }
            }

            h.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Without a server connection the long press is consumed and nothing opens.
                    if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                        return true;
                    }
                    String name = u.getName();
                    String id = u.getJid();
                    View dialog = createProfileDialog(id, name);
                    alertDialog = new AlertDialog.Builder(getActivity()).setView(dialog).show();
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the full
                    // width and fits its content in height.
                    alertDialog.getWindow().setLayout(-1, -2);

                    return true;
                }
            });

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDestination(u);
                }
            });

            h.name.setText(u.getName());

            // Uses the formatter created in onResume, so rows must not be bound before onResume
            // has run.
            String date = dateFormatter.format2(u.getTimestamp());
            h.timestamp.setText(date);

            return convertView;
        }

        /**
         * Overridden so that every refresh also writes the selected count onto the confirm button,
         * using 0 when no list has been set.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            if (confirmButton == null) {
                return;
            }

            confirmButton.setText(getString(R.string.button_confirm_forwarding_message, selectedDestinations != null ? selectedDestinations.size() : 0));
        }
    }
}
