/*
 * Lists the account's subjects (Chat records) from the local store, keeps them in sync with the
 * server, and lets the user add subjects and multi-select them for deletion. A refresh runs
 * syncAllSubjects on the async manager and then redraws from local data through refreshList.
 * Scrolling to the last row fetches the next server page with pageToken. If that fetch fails,
 * loadLocalPage shows a larger slice of local rows instead. The flags refreshing, loadingMore,
 * hasMorePages and pageLoadFailed are shared by the scroll listener and the async callbacks, and
 * together they decide whether another page load may start. Selection lives both in
 * selectedSubjects and in each row's selected flag; it switches the toolbar style, the add button
 * and the delete menu item.
 */
package com.pelsatix.messenger.view.broadcast;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Chat;
import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.service.SubjectPage;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorCallback;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.service.SubjectService;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SubjectListFragment extends BaseFragment2 implements SubjectService.Listener {
    public static SubjectListFragment newInstance() {
        return new SubjectListFragment();
    }


    private static final int PAGE_SIZE = 60;
    private static final String SUBJECT_LIST_KEY = "subjectList";
    /**
     * This key gets a duration of 60 on the ThrottleGuard that is named by SUBJECT_LIST_KEY, in
     * onViewCreated.
     */
    private static final String FETCH_LATEST_SUBJECTS_KEY = "fetchLatestSubjects";
    private static final String SIZE_SMALL = "small";
    private SubjectAdapter adapter = new SubjectAdapter();
    /**
     * Rows the user has marked. While this list is non-empty, a tap toggles selection instead of
     * opening the subject, the add button is hidden and the delete item is visible.
     */
    List<BroadcastRowItem> selectedSubjects = new LinkedList<>();

    private ThrottleGuard subjectSync;
    /**
     * Holds both the saved scroll position (set in onPause) and the paging cursor string (set
     * after page loads). refreshList reads its setting code to decide which local query to run.
     */
    private ViewPreference subjectCursor;
    /**
     * Server cursor for the next page. The first refresh sets it only while it is empty; each
     * successful loadMoreSubjects replaces it.
     */
    private String pageToken;
    /**
     * Filled from getRoomLimit in onViewCreated. It is the row count refreshList reads when no
     * cursor code is set, and the step by which loadLocalPage grows the list.
     */
    private int pageSize;
    /**
     * Last first-visible index reported by onScroll, saved together with the pixel offset in
     * onPause.
     */
    private int firstVisibleItem;
    View loadingArea;

    FloatingActionButton addButton;
    private MenuItem deleteMenuItem;

    /**
     * Set true by onScroll before a page load starts. It is cleared on success, on a NotFound
     * error, after a drag that follows a failure, or when the password dialog is dismissed.
     */
    private boolean loadingMore = false;
    private boolean hasMorePages = true;
    /**
     * Set by a failed page load other than NotFound. While it is set, loadingMore stays true, so
     * onScroll cannot retry until the next drag.
     */
    private boolean pageLoadFailed = false;
    /**
     * Starts true, so no scroll-triggered page load can start until the first refresh completes.
     * It is set false in that completion and is not set true again here.
     */
    private boolean refreshing = true;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;

    private TalkDateFormatter dateFormatter;

    private final int initialFlag;

    public SubjectListFragment() {
        initialFlag = 1;
    }

    @Override
    protected boolean shouldShowActionBarTitle() {
        return true;
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.title_broadcasts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every menu selection. Only subjectDelete is acted on, and
        // only when ClickGuard allows the click; super still receives every item.
        KeyboardUtils.hideKeyboard(getActivity());
        if (ClickGuard.allowClick()) {
            int itemId = item.getItemId();
            if (itemId == R.id.subjectDelete) {
                showDeleteConfirmDialog();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        addButton = (FloatingActionButton) view.findViewById(R.id.addButton);
        // The click guard wraps the tap, so a quick double tap does not stack two add dialogs.
        addButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                showAddSubjectDialog();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.light_blue_500);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLatestSubjects();
            }
        });

        // Shown while a next-page request runs and hidden in that request's completion listener.
        loadingArea = view.findViewById(R.id.pastObjectLoadingArea);

        return view;
    }

    /**
     * The dialog is stored in the inherited loadingView field so its callback can read the input
     * and dismiss it. Input that is empty after trimming (for example "   ") shows an error toast
     * and leaves the dialog open. Anything else closes it and moves on to a second confirmation
     * dialog before any subject is created.
     */
    private void showAddSubjectDialog() {
        loadingView = new BroadcastGroupAddDialog(this);
        ((BroadcastGroupAddDialog) loadingView).setCallback(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                String subjectId = ((BroadcastGroupAddDialog)loadingView).getInputText();

                if(StringUtils.isEmpty(StringUtils.trim(subjectId))) {
                    ToastUtils.showError(getMainActivity(), R.string.message_name_required);
                }else {
                    loadingView.dismiss2();
                    confirmAddSubject(subjectId);
                }
                return null;
            }
        });
        ((BroadcastGroupAddDialog) loadingView).show();
    }

    /**
     * The deletion is attached to the dialog's negative-button listener. Closing the dialog any
     * other way leaves the selection untouched.
     */
    private void showDeleteConfirmDialog() {
        loadingView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_remove_subjects);
        ((ConfirmDialog)loadingView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                loadingView.dismiss2();
                deleteSelectedSubjects();
                return null;
            }
        });
        ((ConfirmDialog)loadingView).show2();
    }

    @Override
    protected void onPasswordDismissed() {
        // Reloads the list and clears loadingMore, so a page load that was left pending can be
        // triggered again by scrolling.
        refreshLatestSubjects();
        loadingMore = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Earlier items are cleared so that only the subject menu is shown for this fragment.
        menu.clear();

        inflater.inflate(R.menu.subject, menu);

        deleteMenuItem = menu.findItem(R.id.subjectDelete);

        // Needed because the menu can be recreated while rows are still selected; the delete item
        // must reflect the current selection count.
        updateDeleteMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(adapter);

        // The throttle guard and the view preference are built here, once the view exists.
        // pageSize must be set before the first refreshList runs, which happens in onResume.
        subjectSync = new ThrottleGuard(getAppContainer(), SUBJECT_LIST_KEY);
        subjectSync.setDuration(FETCH_LATEST_SUBJECTS_KEY, 60);
        subjectCursor = new ViewPreference(getAppContainer(), "subject");
        pageSize = getNetworkService().getRoomLimit();

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // A failed page load is retried on the user's next drag, not on every relayout.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && pageLoadFailed) {
                    pageLoadFailed = false;
                    loadingMore = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstIndex, int visibleItem, int totalItem) {
                // Pull-to-refresh is enabled only when row 0 is the first visible row. Elsewhere
                // in the list, a downward drag scrolls the list instead of starting a refresh.
                if (firstIndex == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }

                // Load the next page once the last row comes into view.
                if (!refreshing && !loadingMore && hasMorePages && firstIndex + visibleItem == totalItem) {
                    loadingMore = true;
                    loadingArea.setVisibility(View.VISIBLE);
                    loadMoreSubjects();
                }

                // Recorded on every scroll event so that onPause can save the latest position.
                firstVisibleItem = firstIndex;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt and updated on every resume, so rows bound after this point use the formatter as
        // refreshed at resume time.
        dateFormatter = new TalkDateFormatter(getActivity());
        dateFormatter.updateBoundaries();

        // Registered here and removed in onPause, so onChanged refreshes the list only between
        // those two calls.
        getAccountService().addListener(this);

        refreshLatestSubjects();
    }

    @Override
    public void onPause() {
        super.onPause();

        getAccountService().removeListener(this);

        // The offset is the top of the first attached child and is negative when that row is
        // partly scrolled off. Example: index 12 with top -40 saves the pair (12, -40).
        int subjectOffset = 0;

        if (getListView().getChildCount() > 0) {
            subjectOffset = getListView().getChildAt(0).getTop();
        }

        subjectCursor.setIntPair(firstVisibleItem, subjectOffset);
    }

    @Override
    public void onChanged() {
        // Any change reported by the account service triggers a full resync and redraw.
        refreshLatestSubjects();
    }

    private void refreshLatestSubjects() {
        // Only before the first refresh completes, local data is drawn at once, so the list has
        // content while the server sync runs.
        if (refreshing) {
            refreshList();
        }

        getAsyncManager().submit(new Callable<SubjectPage>() {
            @Override
            public SubjectPage call() throws Exception {
                return getAccountService().syncAllSubjects();
            }
        }).addResultListener(new ResultListener<SubjectPage>() {
            @Override
            public void onResult(SubjectPage page) {
                // The token is taken only when none is held yet, so a later refresh does not move
                // paging back once loadMoreSubjects has advanced it.
                if (StringUtils.isEmpty(pageToken)) {
                    pageToken = page.getNextCursor();
                    subjectCursor.setString(pageToken);
                }
                // Example: 60 loaded of 150 total gives true, so reaching the bottom will request
                // another page.
                hasMorePages = page.getLoaded() < page.getTotal();
                refreshList();
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Clearing refreshing is what lets onScroll start page loads, and the swipe
                // spinner is stopped here whether or not the sync succeeded.
                refreshing = false;
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void loadMoreSubjects() {
        getAsyncManager().submit(new Callable<SubjectPage>() {
            @Override
            public SubjectPage call() throws Exception {
                return getAccountService().syncSubjects(pageToken);
            }
        }).addResultListener(new ResultListener<SubjectPage>() {
            @Override
            public void onResult(SubjectPage page) {
                // The token and the stored cursor string advance together. loadingMore is cleared
                // last, after the list has been redrawn with the new rows.
                hasMorePages = page.getLoaded() < page.getTotal();
                pageToken = page.getNextCursor();
                subjectCursor.setString(pageToken);
                refreshList();
                loadingMore = false;
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable result) {
                // NotFound ends paging and frees loadingMore. Any other error keeps hasMorePages
                // true and sets pageLoadFailed while loadingMore stays true, so a retry waits for
                // the user's next drag. In both cases local rows are shown instead.
                if (result instanceof NotFoundRestException) {
                    hasMorePages = false;
                    loadingMore = false;
                } else {
                    hasMorePages = true;
                    pageLoadFailed = true;
                }
                loadLocalPage();
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                // Runs after both success and failure, so the loading footer is always hidden once
                // the request ends.
                loadingArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When the cursor preference has a setting with a code, the list shows findSubjects for that
     * code; otherwise it shows the first pageSize subjects. Previous selection flags are kept
     * through toSubjectItems.
     */
    private void refreshList() {
        Metric setting = subjectCursor.getSetting();

        String subjectCode = null;

        if (setting != null) {
            subjectCode = setting.getCode();
        }

        List<Chat> subjects;

        if (subjectCode == null) {
            subjects = getAccountService().getSubjectsLimit(pageSize);
        } else {
            subjects = getAccountService().findSubjects(subjectCode);
        }

        List<BroadcastRowItem> items = toSubjectItems(subjects);
        adapter.setItems(items);
    }

    private void loadLocalPage() {
        // Grows the local window by one page. Example: 60 rows shown with pageSize 60 requests 120
        // rows.
        int size = adapter.getCount() + pageSize;

        List<Chat> contacts = getAccountService().getSubjectsLimit(size);

        String code = null;

        if (contacts.size() > 0) {
            Chat contact = contacts.get(contacts.size() - 1);
            // The title of the last row returned becomes the stored cursor string.
            code = contact.getTitle();

            List<BroadcastRowItem> items = toSubjectItems(contacts);
            adapter.setItems(items);
        }

        // This also runs when no rows came back, in which case the stored string is null.
        subjectCursor.setString(code);
    }

    /**
     * Wraps each Chat in a new row item. If a previous item with the same record id exists, its
     * selected flag is copied. Example: if the row with record id 7 was selected before a reload,
     * its new item is selected too. The lookup scans every previous item for each subject.
     */
    private List<BroadcastRowItem> toSubjectItems(List<Chat> subjects) {
        List<BroadcastRowItem> list = new ArrayList<>(subjects.size());
        List<BroadcastRowItem> preItems = adapter.getItems();
        for (Chat subject : subjects) {
            BroadcastRowItem item = new BroadcastRowItem();
            item.broadcast = subject;
            // Keep the selection state of an item that was already shown.
            if (CollectionChecks.isNotEmpty(preItems)) {
                for (BroadcastRowItem preItem : preItems) {
                    if (preItem.broadcast.getRecordId().equals(subject.getRecordId())) {
                        item.selected = preItem.selected;
                        break;
                    }
                }
            }
            list.add(item);
        }
        return list;
    }

    private void deleteSelectedSubjects() {
        // An empty selection does nothing; in particular no request is sent and the toolbar is not
        // reset.
        if (CollectionChecks.isEmpty(selectedSubjects)) {
            return;
        }

        final List<String> ids = new ArrayList<>(selectedSubjects.size());
        for (BroadcastRowItem item : selectedSubjects) {
            // The values sent are each selected subject's title, collected into a final list so
            // the background runnable can read it.
            ids.add(item.broadcast.getTitle());
        }

        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getAccountService().fetchSubjectsById(ids);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void nothing) {
                ToastUtils.show(getActivity(), R.string.toast_info_subjects_removed);
                // Clearing the adapter first means toSubjectItems finds no previous items, so no
                // selection flags survive into the reloaded rows.
                adapter.clear();
                refreshList();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable result) {
                ToastUtils.showError(getActivity(), R.string.toast_error_filter_delete);
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Runs after success or failure: selection mode ends, the add button returns and
                // the delete item is hidden again.
                applyPrimaryToolbarStyle();
                addButton.setVisibility(View.VISIBLE);
                selectedSubjects.clear();
                updateDeleteMenu();
            }
        });
    }

    /**
     * Runs when a row is tapped outside selection mode. The subject is fetched by title in the
     * background, and then the local copy is read again by record id. If that copy is pinned, an
     * error toast is shown and the list is redrawn; otherwise its BroadcastFragment opens. If the
     * fetch fails, the tapped subject's room opens anyway.
     */
    private void removeSubject(final Chat subject) {
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getAccountService().fetchSubject(subject.getTitle());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                Chat subject1 = getAccountService().getSubject(subject.getRecordId());
                if (subject1.isPinned()) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_broadcast_removed);
                    refreshList();
                } else {
                    openRoom(subject1.getRecordId());
                }
            }
        }).addFailureListener(new FragmentErrorCallback(this) {
            @Override
            protected void handleError(Throwable e) {
                openRoom(subject.getRecordId());
            }
        });
    }

    private void openRoom(long subjectId) {
        BroadcastFragment fragment = BroadcastFragment.newInstance(subjectId);
        ((MainActivity)getActivity()).showFragment(fragment, 1);
    }

    /**
     * Opens the member list for the subject in the given mode; addSubjectById passes 1.
     */
    private void openRoomWithMode(long subjectId, int mode) {
        BroadcastMemberListFragment fragment = BroadcastMemberListFragment.newInstance(subjectId, mode);
        ((MainActivity)getActivity()).showFragment(fragment, 1);
    }

    /**
     * The second confirmation step after the add dialog. As with delete, the action is bound to
     * the negative-button listener.
     */
    private void confirmAddSubject(final String subjectId) {
        loadingView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_broadcast_group_add);
        ((ConfirmDialog)loadingView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                loadingView.dismiss2();
                addSubjectById(subjectId);
                return null;
            }
        });
        ((ConfirmDialog)loadingView).show2();
    }

    private void addSubjectById(final String subjectId) {
        getAsyncManager().submit(new Callable<Chat>() {
            @Override
            public Chat call() throws Exception {
                // Runs off the main thread. Its result supplies the record id used to open the new
                // subject's member list.
                return getAccountService().createSubject(subjectId);
            }
        }).addResultListener(new ResultListener<Chat>() {
            @Override
            public void onResult(Chat subject) {
                openRoomWithMode(subject.getRecordId(), 1);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable result) {
                // The inherited error handling runs first, and then the list is redrawn from local
                // data.
                super.handleError(result);
                refreshList();
            }
        });
    }

    /**
     * The item's old selected flag decides the branch, so it is flipped only afterwards.
     * Deselecting removes every list entry with the same record id, through the iterator so
     * removal during the loop is allowed. Example: selecting the first row makes the size 1, which
     * applies the selection toolbar style and hides the add button.
     */
    private void toggleSelection(View view, BroadcastRowItem item) {
        if (item.selected) {
            for (Iterator<BroadcastRowItem> i = selectedSubjects.iterator(); i.hasNext(); ) {
                BroadcastRowItem selected = i.next();
                if (selected.broadcast.getRecordId().equals(item.broadcast.getRecordId())) {
                    i.remove();
                }
            }
            ViewHighlighter.highlight(getActivity(), view, R.color.background);
        } else {
            ViewHighlighter.highlight(getActivity(), view, R.color.itemcheckdcolor);
            selectedSubjects.add(item);
        }

        item.selected = !item.selected;
        // The flag changed on the item itself, so the adapter is notified to rebind rows with the
        // new highlight.
        adapter.notifyDataSetChanged();

        updateDeleteMenu();

        int selected = selectedSubjects.size();
        if (selected > 0) {
            applyToolbarStyle();
            addButton.setVisibility(View.GONE);
        } else {
            applyPrimaryToolbarStyle();
            addButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateDeleteMenu() {
        int selected = selectedSubjects.size();
        if (deleteMenuItem != null) {
            // The menu item is null until onCreateOptionsMenu has run; until then only the list
            // state changes.
            deleteMenuItem.setVisible(0 < selected);
        }
    }

    /**
     * Builds one row per subject and wires that row's tap and long-press handling to the
     * fragment's selection and navigation methods.
     */
    final class SubjectAdapter extends ItemListAdapter<BroadcastRowItem> {
        private SubjectAdapter() {
        }

        @Override
        protected View createItemView(int position, final BroadcastRowItem item, View convertView, ViewGroup parent) {
            final View rowView;

            // A recycled view is reused, so every field below must be set on each bind to
            // overwrite the previous row's content.
            if (convertView == null) {
                rowView = getLayoutInflater().inflate(R.layout.row_subject, parent, false);
            } else {
                rowView = convertView;
            }

            final Chat subject = item.broadcast;

            // The highlight is set on every bind, because a recycled view may still carry another
            // row's selection color.
            if (item.selected) {
                ViewHighlighter.highlight(getActivity(), rowView, R.color.itemcheckdcolor);
            } else {
                ViewHighlighter.highlight(getActivity(), rowView, R.color.background);
            }

            Date createdAt = subject.getCreatedAt();
            String name = subject.getOwnerId();

            SubjectRowHolder holder = SubjectRowHolder.from(rowView);
            // The owner id text is passed through the emoticon helper at the small size before it
            // is placed in the message view.
            Spannable display = EmoticonHelper.applyEmoticons(getActivity(), name, SIZE_SMALL);

            holder.message.setText(display);
            holder.name.setText(subject.getSubtitle());
            holder.timestamp.setText(dateFormatter.format2(createdAt));
            holder.image.setBackgroundResource(item.getIconResId());

            // A tap toggles the selection while something is selected, otherwise it opens the subject.
            holder.rowParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The decision is made 300 ms after the tap, using the selection state at that
                    // moment rather than at the moment of the tap.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (selectedSubjects.size() > 0) {
                                toggleSelection(rowView, item);
                            } else {
                                if (ClickGuard.allowClick()) {
                                    removeSubject(subject);
                                }
                            }
                        }
                    }, 300L);
                }
            });

            holder.rowParent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press always toggles selection, even when nothing is selected yet,
                    // which is how selection mode starts. Returning true consumes the event so the
                    // click listener does not also fire.
                    toggleSelection(rowView, item);
                    return true;
                }
            });

            return rowView;
        }
    }
}
