/*
 * Lists the user's groups with swipe-to-refresh, long-press multi-selection, and add, rename and
 * delete actions. Each service call runs on the async manager, and its success listener reloads
 * the list through loadGroups. Completion callbacks wrapped in FragmentResumedCallback touch views
 * only once the fragment is resumed. selectedItems holds the shared selection, which
 * toggleSelection, loadGroups and the action methods keep in step with each item's checked flag.
 * updateMenuItems derives the rename and delete visibility from its size. The refresh sync is
 * throttled by a ThrottleGuard that onViewCreated creates.
 */
package com.pelsatix.messenger.view.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Group;
import com.pelsatix.messenger.service.ContactVersionMismatchException;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.OperationRepetitionException;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class GroupListFragment extends BaseFragment2 {

    /**
     * Key of the throttled contact sync within operationLock.
     */
    private static final String FETCH_KEY = "fetchContacts";

    /**
     * Spacing given to operationLock.setDuration for FETCH_KEY; its unit is whatever ThrottleGuard
     * uses.
     */
    private static final int FETCH_INTERVAL = 60;


    private SwipeRefreshLayout refreshLayout;

    private FloatingActionButton addButton;

    private ListView listView;


    /**
     * loadGroups reads this adapter's current items to carry checked flags over to the reloaded
     * list.
     */
    private GroupAdapter adapter = new GroupAdapter();

    private ThrottleGuard operationLock;

    /**
     * Both menu items stay null until onCreateOptionsMenu runs, which is why updateMenuItems
     * checks them for null.
     */
    private MenuItem renameMenuItem;

    private MenuItem deleteMenuItem;

    /**
     * Items whose checked flag is set; loadGroups clears and rebuilds this list on every reload.
     */
    List<GroupListItem> selectedItems = new LinkedList<>();

    public static GroupListFragment newInstance() {

        return new GroupListFragment();
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.title_group_list;
    }

    @Override
    protected boolean shouldShowActionBarTitle() {
        return true;
    }

    /**
     * Swipe refresh lands here. It syncs contacts in the background and reloads the list on
     * success. If tryAcquire refuses FETCH_KEY because a sync ran within the set interval, the
     * task throws OperationRepetitionException, and the failure listener turns that into a toast.
     */
    private void showForceCreatePassword() {
        getAsyncManager().submitRunnable(new Runnable() {

            @Override
            public void run() {
                if (operationLock.tryAcquire(FETCH_KEY)) {
                    getContactService().syncContacts();

                    // Reached only when syncContacts returns normally.
                    operationLock.clear(FETCH_KEY);
                } else {
                    throw new OperationRepetitionException();
                }
            }
        }).addResultListener(new ResultListener<Void>() {

            @Override
            public void onResult(Void none) {
                loadGroups();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {

            @Override
            protected void handleError(Throwable cause) {
                if (cause instanceof OperationRepetitionException) {
                    ToastUtils.showOperationRepetition(getActivity());
                } else {
                    super.handleError(cause);
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {

            @Override
            protected void onResumed() {
                // Stops the refresh spinner from the completion callback, and only once the
                // fragment is resumed, because this touches a view.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Fetches groups in the background and rebuilds the adapter items, matching old items by group
     * name so a selection survives the reload. For example, if "Family" was checked and the
     * service still returns "Family", its new item starts checked and goes back into
     * selectedItems.
     */
    private void loadGroups() {
        getAsyncManager().submit(new Callable<List<Group>>() {

            @Override
            public List<Group> call() throws Exception {
                List<Group> contacts = getContactService().getContacts2();
                return contacts;
            }
        }).addResultListener(new ResultListener<List<Group>>() {

            @Override
            public void onResult(List<Group> contactList) {
                // The selection is rebuilt below from the new item objects, so references to the
                // old items are dropped here.
                selectedItems.clear();

                // With a null or empty result the adapter is emptied and selectedItems stays
                // empty.
                if (!CollectionChecks.isNotEmpty(contactList)) {
                    adapter.clear();
                    return;
                }

                List<GroupListItem> rawItems = adapter.getItems();
                List<GroupListItem> items = new ArrayList<>(contactList.size());

                for (Group contact : contactList) {
                    GroupListItem item = new GroupListItem();
                    item.contact = contact;

                    if (CollectionChecks.isNotEmpty(rawItems)) {
                        for (GroupListItem rawItem : rawItems) {
                            // Compares names, not oids; the first old item with an equal name
                            // supplies the flag. The nested scan costs old count times new count
                            // comparisons.
                            if (rawItem.contact.getName().equals(contact.getName())) {
                                item.checked = rawItem.checked;
                                break;
                            }
                        }
                    }

                    if (item.checked) {
                        selectedItems.add(item);
                    }

                    items.add(item);
                }

                adapter.setItems(items);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())).addCompletionListener(new FragmentResumedCallback(this) {

            @Override
            protected void onResumed() {
                updateMenuItems();
            }
        });
    }

    /**
     * Deletes all selected groups with one service call, passing their oids; it does nothing when
     * no item is selected.
     */
    private void removeSelectedGroups() {
        if (CollectionChecks.isEmpty(selectedItems)) {
            return;
        }

        // The oids are copied before submission, so the background task works on its own list
        // rather than on selectedItems.
        final List<Long> groupIds = new ArrayList<>(selectedItems.size());
        for (GroupListItem selectedItem : selectedItems) {
            groupIds.add(selectedItem.contact.getOid());
        }

        getAsyncManager().submitRunnable(new Runnable() {

            @Override
            public void run() {
                getContactService().removeGroups(groupIds);
            }
        }).addResultListener(new ResultListener<Void>() {

            @Override
            public void onResult(Void none) {
                ToastUtils.show(getActivity(), R.string.toast_info_groups_removed);
                loadGroups();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable cause) {
                if (cause instanceof ContactVersionMismatchException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_contact_version_mismatch);
                } else {
                    super.handleError(cause);
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {

            @Override
            protected void onResumed() {
                // Restores the default toolbar and the add button, which toggleSelection replaced
                // while items were selected.
                applyPrimaryToolbarStyle();
                addButton.setVisibility(View.VISIBLE);
                updateMenuItems();
            }
        });
    }

    /**
     * For example, two selected items hide rename and show delete, one shows both, and none hides
     * both.
     */
    private void updateMenuItems() {
        int count = selectedItems.size();

        if (renameMenuItem != null) {
            renameMenuItem.setVisible(count == 1);
        }

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(0 < count);
        }
    }

    private void showAddGroupDialog() {
        // The dialog is kept in loadingView so the OK callback can reach it. While validateName
        // returns a message, the callback shows it as a toast and leaves the dialog open; only a
        // valid name dismisses the dialog and calls addGroup.
        loadingView = new GroupNameDialog(this, R.string.dialog_title_group_add, null);
        ((GroupNameDialog) loadingView).showNameHint();
        ((GroupNameDialog) loadingView).setInputCallback(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog dialog) {
                String error = ((GroupNameDialog) loadingView).validateName();
                if (error != null) {
                    ToastUtils.show(getMainActivity(), error);
                } else {
                    loadingView.dismiss2();

                    // The raw input text is passed on; validateName trims only its own copy.
                    String groupName = ((GroupNameDialog) loadingView).getInputText();
                    addGroup(groupName);
                }
                return null;
            }
        });

        ((GroupNameDialog) loadingView).showDialog();
    }

    private void showRemoveConfirm() {
        // The deletion is attached to the dialog's negative-button listener set just below.
        loadingView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_remove_groups);
        ((ConfirmDialog) loadingView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog dialog) {
                loadingView.dismiss2();
                removeSelectedGroups();
                return null;
            }
        });
        ((ConfirmDialog) loadingView).show2();
    }

    private void showRenameDialog() {
        // Rename applies only to exactly one selected item, the same count at which the rename
        // item is visible.
        if (selectedItems.size() != 1) {
            return;
        }

        String originalName = selectedItems.get(0).contact.getName();

        // Passing the current name as originalName lets validateName reject an unchanged name, and
        // showError puts that name into the input hint.
        loadingView = new GroupNameDialog(this, R.string.dialog_title_group_rename, originalName);
        ((GroupNameDialog) loadingView).showError(originalName);
        ((GroupNameDialog) loadingView).setInputCallback(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog dialog) {
                String error = ((GroupNameDialog) loadingView).validateName();
                if (error != null) {
                    ToastUtils.show(getMainActivity(), error);
                } else {
                    loadingView.dismiss2();

                    String groupName = ((GroupNameDialog) loadingView).getInputText();
                    renameGroup(groupName);
                }
                return null;
            }
        });

        ((GroupNameDialog) loadingView).showDialog();
    }

    /**
     * Passes the name to the contact service's setUserName in the background. On success it
     * unchecks every adapter item and empties selectedItems before reloading, so no selection
     * carries over. Failures get only the generic error handler.
     */
    private void addGroup(final String groupName) {
        getAsyncManager().submitRunnable(new Runnable() {

            @Override
            public void run() {
                getContactService().setUserName(groupName);
            }
        }).addResultListener(new ResultListener<Void>() {

            @Override
            public void onResult(Void result) {
                List<GroupListItem> items = adapter.getItems();
                if (CollectionChecks.isNotEmpty(items)) {
                    for (GroupListItem item : items) {
                        if (item.checked) {
                            item.checked = false;
                        }
                    }
                }
                selectedItems.clear();
                ToastUtils.show(getActivity(), R.string.toast_info_group_added);
                loadGroups();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()));
    }

    private void renameGroup(final String newGroupName) {
        // Checked again because the selection is read when the OK callback runs, not when the
        // dialog opened.
        if (selectedItems.size() != 1) {
            return;
        }

        // The oid is captured before submission, so the background task never reads selectedItems.
        final long groupOid = selectedItems.get(0).contact.getOid();
        getAsyncManager().submitRunnable(new Runnable() {

            @Override
            public void run() {
                getContactService().renameGroup(newGroupName, groupOid);
            }
        }).addResultListener(new ResultListener<Void>() {

            @Override
            public void onResult(Void result) {
                ToastUtils.show(getActivity(), R.string.toast_info_group_renamed);
                loadGroups();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {

            @Override
            protected void handleError(Throwable cause) {
                if (cause instanceof ContactVersionMismatchException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_contact_version_mismatch);
                } else {
                    super.handleError(cause);
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {

            @Override
            protected void onResumed() {
                // Runs from the completion callback; only the list is cleared, and the items'
                // checked flags are not touched here.
                selectedItems.clear();
                applyPrimaryToolbarStyle();
                addButton.setVisibility(View.VISIBLE);

                updateMenuItems();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes anything super or an earlier pass added before the group menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.group, menu);

        renameMenuItem = menu.findItem(R.id.groupRename);
        deleteMenuItem = menu.findItem(R.id.groupDelete);

        // Applies the current selection count now that the menu items exist.
        updateMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        addButton = (FloatingActionButton) view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new ClickAction() {

            @Override
            public void performAction() {
                showAddGroupDialog();
            }
        });

        listView = (ListView) view.findViewById(android.R.id.list);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setColorSchemeResources(R.color.light_blue_500);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Each swipe gesture attempts a sync, and the throttle may refuse it.
                showForceCreatePassword();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        KeyboardUtils.hideKeyboard(getActivity());

        // A click that ClickGuard rejects goes straight to super without opening any dialog.
        if (!ClickGuard.allowClick()) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.groupDelete:
                showRemoveConfirm();
                break;

            case R.id.groupRename:
                showRenameDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is refetched whenever the screen returns to the
        // front.
        loadGroups();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(adapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Refresh is enabled only while the first row is visible, so an upward scroll
                // inside the list is not taken as a refresh.
                if (firstVisibleItem == 0) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        // Created here, so showForceCreatePassword, which dereferences it, depends on
        // onViewCreated having run.
        operationLock = new ThrottleGuard(getAppContainer(), "groupList");
        operationLock.setDuration(FETCH_KEY, FETCH_INTERVAL);

    }

    /**
     * Flips one item's selection. Unchecking removes every selected entry with the same oid, and
     * checking appends the item. While any item is selected, the alternate toolbar replaces the
     * add button; with none selected, the default toolbar and the button return.
     */
    private void toggleSelection(View view, GroupListItem item) {

        if (item.checked) {
            for (Iterator<GroupListItem> iterator = selectedItems.iterator(); iterator.hasNext(); ) {
                GroupListItem selectedItem = iterator.next();
                if (selectedItem.contact.getOid().equals(item.contact.getOid())) {
                    iterator.remove();
                }
            }
            ViewHighlighter.highlight(getActivity(), view, R.color.background);

        } else {
            ViewHighlighter.highlight(getActivity(), view, R.color.itemcheckdcolor);
            selectedItems.add(item);
        }

        // The flag is flipped only after the branch above, which depended on its old value.
        item.checked = !item.checked;
        adapter.notifyDataSetChanged();

        updateMenuItems();

        if (selectedItems.size() > 0) {
            applyToolbarStyle();
            addButton.setVisibility(View.GONE);
        } else {
            applyPrimaryToolbarStyle();
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unchecks and clears the whole selection before opening the group's member screen, so the
     * reload on return carries no checked flags over.
     */
    private void openGroup(GroupListItem item) {

        long groupId = item.contact.getOid();

        for (Iterator<GroupListItem> iterator = selectedItems.iterator(); iterator.hasNext(); ) {
            GroupListItem selectedItem = iterator.next();
            selectedItem.checked = false;
        }
        selectedItems.clear();

        showFragment(GroupUserFragment.newInstance(groupId));
    }

    private void showFragment(Fragment fragment) {
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }


    final class GroupAdapter extends ItemListAdapter<GroupListItem> {

        private GroupAdapter() {
        }

        @Override
        protected View createItemView(int position, GroupListItem item, View convertView, ViewGroup parent) {
            // A recycled convertView is reused; a row is inflated only when convertView is null.
            View view = convertView;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_group, parent, false);
            }

            // The highlight is set on every bind because a recycled view keeps the color of the
            // item it last showed.
            if (item.checked) {
                ViewHighlighter.highlight(getActivity(), view, R.color.itemcheckdcolor);
            } else {
                ViewHighlighter.highlight(getActivity(), view, R.color.background);
            }


            GroupRowHolder holder = GroupRowHolder.from(view);
            holder.name.setText(item.contact.getName());
            holder.image.setBackgroundResource(item.getIconRes());
            // Fresh listeners are attached on each bind, so a recycled row acts on its current
            // item and not on the one it showed before.
            holder.rowView.setOnClickListener(new GroupRowClickListener(this, view, item));
            final View rowView = view;
            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleSelection(rowView, item);
                    return true;
                }
            });

            return view;
        }

        class GroupRowClickListener implements View.OnClickListener {

            final GroupAdapter adapter;

            final View rowView;

            final GroupListItem item;

            GroupRowClickListener(GroupAdapter adapter, View view, GroupListItem item) {
                this.adapter = adapter;
                this.rowView = view;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                // The choice between selecting and opening is made 300 ms later, based on the
                // selection at that moment rather than at the tap.
                handler.postDelayed(new GroupRowDelayedAction(this), 300);

            }


            class GroupRowDelayedAction implements Runnable {

                final GroupRowClickListener clickListener;

                GroupRowDelayedAction(GroupRowClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public void run() {
                    // While any item is selected, a tap toggles selection; otherwise the group
                    // opens if ClickGuard allows it.
                    if (selectedItems.size() > 0) {
                        toggleSelection(clickListener.rowView, clickListener.item);
                    } else {
                        if (ClickGuard.allowClick()) {
                            openGroup(clickListener.item);
                        }
                    }
                }
            }
        }
    }

}
