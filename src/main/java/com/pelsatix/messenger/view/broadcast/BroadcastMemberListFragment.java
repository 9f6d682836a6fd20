/*
 * Shows a tree of organizations and users for picking broadcast members. Tapping a user toggles
 * the selection and at once asks the server to invite or remove that user for subjectOid. If the
 * server call fails, the selection is reversed; if the broadcast is gone, a toast is shown and the
 * subject picker opens. A user listed under several organizations has one node per organization,
 * grouped by JID in nodesByGroupId, and all of them are kept in the same state. The confirm item
 * is visible only while selectedItems is non-empty. Confirm passes that same list to
 * BroadcastAddUserFragment.
 */
package com.pelsatix.messenger.view.broadcast;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.dao.SubjectMember;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.http.UserNotFoundHttpException;
import com.pelsatix.messenger.service.UserInfo;
import com.pelsatix.messenger.smack.service.BroadcastNotFoundException;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.invite.AbstractUserTreeFragment;
import com.pelsatix.messenger.view.invite.UserNodeViewFactory.NodeData;
import com.pelsatix.messenger.view.invite.SelectableUser;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ブロードキャストに含める連絡先を選ぶための画面。
 */
public final class BroadcastMemberListFragment extends AbstractUserTreeFragment {

    private static final String SUBJECT_OID_ARG = "subjectOid";
    private static final String MODE_ARG = "mode";

    /**
     * Passed as is, not copied, to BroadcastAddUserFragment, so both screens work on one list.
     */
    private List<SelectableUser> selectedItems = new ArrayList<>(20);
    /**
     * True while onNodeClicked replays a click on another node of the same user. During a replay,
     * only that node's flags change, and neither selectedItems nor the server is touched.
     */
    private Boolean syncing = false;
    /**
     * Default used when the arguments lack MODE_ARG; it is passed on to BroadcastAddUserFragment.
     */
    private int mode = 0;

    /**
     * Kept so that onPrepareOptionsMenu can be called directly to refresh the confirm item after a
     * selection change.
     */
    private Menu optionsMenu;

    /**
     * ブロードキャストに登録されるID。
     */
    private long subjectOid;

    /**
     * 既にブロードキャストに登録されているユーザのリスト。
     */
    private List<SubjectMember> existingContacts;

    /**
     * Goes to the next step only when something is selected and ClickGuard.allowClick() allows it.
     */
    private void loadSearchNodes() {
        if (CollectionChecks.isNotEmpty(selectedItems)) {
            if (ClickGuard.allowClick()) {
                // The next screen is shown through showFragment with the shared selection list.
                rebuildTree();
            }
        }
    }

    private void rebuildTree() {
        final BroadcastAddUserFragment broadcastAddUserFragment = BroadcastAddUserFragment.newInstance(Long.valueOf(subjectOid), selectedItems, mode);
        ((MainActivity)getActivity()).showFragment(broadcastAddUserFragment,2);
    }

    private void openBroadcastPicker() {
        SubjectListFragment fragment = SubjectListFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(fragment,2);
    }

    /**
     * Despite the name, this invites one user to subjectOid in the background. On an error other
     * than a missing broadcast, the user is unselected again.
     */
    private void addChildUsers(final String userId) {
        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getAuthService().inviteUser(subjectOid, userId);
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable error) {
                        if (error instanceof BroadcastNotFoundException) {
                            showNoResultMessage();
                        } else {
                            super.handleError(error);
                            setUserSelected(userId, false);
                        }
                    }
                });
    }

    /**
     * Sets every node of the user to the given state, both flags and views, then rebuilds that
     * user's list entry. For example, if an invite fails for a user shown under two organizations,
     * both nodes are unticked and the entry is dropped. If the user has no nodes, nothing changes,
     * not even the list.
     */
    private void setUserSelected(String userId, boolean selected) {
        List<TreeNode> nodes = nodesByGroupId.get(userId);
        if (nodes == null) {
            return;
        }
        for (TreeNode n : nodes) {
            SelectableUser row = ((NodeData) n.getValue()).row;
            row.selected = selected;
            n.setSelected(selected);
            n.getViewHolder().toggle(selected);
        }
        for (SelectableUser user : selectedItems) {
            if (user.user.getJid().equals(userId)) {
                // Breaking right after the removal avoids a ConcurrentModificationException on the
                // for-each.
                selectedItems.remove(user);
                break;
            }
        }
        if (selected && !nodes.isEmpty()) {
            // Re-adds a single entry, taken from the first node's row, so the user appears once in
            // the list.
            selectedItems.add(((NodeData) nodes.get(0).getValue()).row);
        }
        onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Removes one user from subjectOid in the background. On an error other than a missing
     * broadcast, the user is selected again.
     */
    private void removeMember(final String userId) {
        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getAuthService().removeMember(subjectOid, userId);
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable error) {
                        if (error instanceof BroadcastNotFoundException) {
                            showNoResultMessage();
                        } else {
                            super.handleError(error);
                            setUserSelected(userId, true);
                        }
                    }
                });
    }

    public void showNoResultMessage() {
        showToastAndOpen(R.string.toast_error_broadcast_removed);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means only the R.menu.tree items remain, one of them the confirm item.
        menu.clear();
        inflater.inflate(R.menu.tree, menu);
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.confirm:
                loadSearchNodes();
                break;
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.confirm);
        // The confirm item is shown only while at least one user is selected.
        if(CollectionChecks.isNotEmpty(selectedItems)) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    public static BroadcastMemberListFragment newInstance(long subjectOid, int mode) {
        Bundle args = new Bundle();
        args.putLong(SUBJECT_OID_ARG, subjectOid);
        args.putInt(MODE_ARG, mode);
        BroadcastMemberListFragment fragment = new BroadcastMemberListFragment();
        fragment.setArguments(args);
        // mode is also stored in the arguments and read back in onViewCreated.
        fragment.mode = mode;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subjectOid = getArguments().getLong(SUBJECT_OID_ARG);
        // Falls back to the field value when the arguments hold no mode.
        mode = getArguments().getInt(MODE_ARG, mode);
        // Fetched once per view creation; toSearchItem uses it to hide current members.
        existingContacts = getAuthService().getSubjectUsers(subjectOid);
    }

    private void showToastAndOpen(int resourceId) {
        ToastUtils.show(getActivity(), resourceId);
        openBroadcastPicker();
    }

    @Override
    protected void onNodeClicked(TreeNode node) {
        NodeData data = (NodeData)node.getValue();
        SelectableUser searchItem = data.row;
        // A click on a selected node deselects it; otherwise the else branch selects it.
        if (searchItem.selected) {
            node.setSelected(false);
            searchItem.selected = false;
            if (!syncing) {
                // Removes at most one entry; the break keeps the for-each from failing after the
                // list changes.
                for (SelectableUser user: selectedItems) {
                    if (user.user.getJid().equals(searchItem.user.getJid())) {
                        selectedItems.remove(user);
                        this.onPrepareOptionsMenu(optionsMenu);
                        break;
                    }
                }
                // The server call starts before the other nodes are updated; a failure later
                // reverses all of them through setUserSelected.
                removeMember(searchItem.user.getJid());

                // 同じユーザの他のノードも同じ選択状態にする。
                List<TreeNode> nodes = nodesByGroupId.get(searchItem.user.getJid());
                if (nodes != null) {
                    for (TreeNode n  : nodes) {
                        if (n != node) {
                            // Set again inside the loop because a nested onNodeClicked resets
                            // syncing to false before it returns.
                            syncing = true;
                            nodeClickListener.onClick(n, n.getValue());
                            // The view is toggled explicitly so that each copy of the user shows
                            // the same state.
                            n.getViewHolder().toggle(false);
                        }
                    }
                }
            }
        } else {
            node.setSelected(true);
            searchItem.selected = true;
            if (!syncing) {
                selectedItems.add(searchItem);
                this.onPrepareOptionsMenu(optionsMenu);

                addChildUsers(searchItem.user.getJid());
                // 同じユーザの他のノードも同じ選択状態にする。
                List<TreeNode> nodes = nodesByGroupId.get(searchItem.user.getJid());
                if (nodes != null) {
                    for (TreeNode n  : nodes) {
                        if (n != node) {
                            syncing = true;
                            nodeClickListener.onClick(n,n.getValue());
                            n.getViewHolder().toggle(true);
                        }
                    }
                }
            }
        }
        // Reset on every path, so the next user-driven click is treated as a real change.
        syncing = false;
    }

    @Override
    protected void loadRemoteChildren(final TreeNode parent) {
        // The keyboard is hidden before the tree grows under the tapped organization.
        KeyboardUtils.hideKeyboard(getActivity());

        final Device organization = ((NodeData) parent.getValue()).organization;

        // --------------------------------------------------
        // Load organization.
        // --------------------------------------------------

        List<Device> organizations = getOrganizationService().listOrganizations(organization.getName());

        // Child organizations are added at once, as nodes that cannot be selected; users are
        // loaded later in the background and appended after them.
        if (CollectionChecks.isNotEmpty(organizations)) {
            AbstractUserTreeFragment.sortUsersByOrder(organizations);

            for (Device anOrganization : organizations) {

                // Create a new parent node.
                TreeNode node = new TreeNode(new NodeData(null, anOrganization));
                node.setSelectable(false);
                // Add the parent node to the tree.
                parent.addChild(node);
            }
        }

        // --------------------------------------------------
        // Load user.
        // --------------------------------------------------

        getAsyncQueue()
                .submit(new Callable<List<UserInfo>>() {
                    @Override
                    public List<UserInfo> call() throws UserNotFoundHttpException {
                        // An unknown organization counts as no users, so it does not reach the
                        // error handler.
                        try {
                            return getSessionManager().searchUsersRemote(organization.getName());
                        } catch (UserNotFoundHttpException e) {
                            return Collections.emptyList();
                        }
                    }
                })
                .addResultListener(new ResultListener<List<UserInfo>>() {
                    @Override
                    public void onResult(List<UserInfo> result) {
                        if (CollectionChecks.isNotEmpty(result)) {
                            // Users are sorted by name before they are added, so nodes appear in
                            // that order.
                            AbstractUserTreeFragment.sortUsersByName(result);
                            for (UserInfo user : result) {
                                // 自分は対象外にしておく
                                if (user.getJid().equals(getLoginId())) {
                                    // The logged-in user is skipped, so the user cannot pick
                                    // themself.
                                    continue;
                                }
                                SelectableUser su = toSearchItem(user, organization.getName());

                                // add user to tree.
                                if (su != null) {
                                    TreeNode node = new TreeNode(new NodeData(su, null));

                                    // Registers the new node under the user's JID so that later
                                    // clicks can sync every copy.
                                    if (nodesByGroupId.containsKey(user.getJid())) {
                                        List<TreeNode> nodes = nodesByGroupId.get(user.getJid());
                                        if (!nodes.contains(node)) {
                                            nodes.add(node);
                                        }
                                    } else {
                                        List<TreeNode> nodes = new ArrayList<>();
                                        nodes.add(node);
                                        nodesByGroupId.put(user.getJid(), nodes);
                                    }

                                    treeView.addNode(parent, node);
                                }
                            }
                        }
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()))
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        // Runs in the completion listener, after success or failure, and hides the
                        // progress area.
                        progressArea.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected SelectableUser toSearchItem(UserInfo user, String organizationId) {
        // The base class may reject the user; null means no node is created.
        SelectableUser searchItem = super.toSearchItem(user, organizationId);
        if (searchItem == null) {
            return null;
        }

        // A user already picked stays ticked when another organization containing them is
        // expanded.
        for (SelectableUser item : selectedItems) {
            if (item.user.getJid().equals(user.getJid())) {
                searchItem.selected = true;
                break;
            }
        }

        // Existing members are hidden unless they are currently selected. For example, a member
        // not in selectedItems returns null, while a user picked in this session is shown ticked.
        if (!searchItem.selected) {
            for (SubjectMember c : existingContacts) {
                if (c.getJid().equals(user.getJid())) {
                    return null;
                }
            }
        }

        return searchItem;
    }
}
