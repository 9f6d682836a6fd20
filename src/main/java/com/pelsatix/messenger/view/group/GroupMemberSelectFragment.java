/*
 * Lets the user pick people to add to an existing group from an organization tree, and keeps the
 * group in step with each pick as it is made. The group id comes from the arguments, and the
 * current members are loaded once the view exists. Expanding an organization node lists its
 * sub-organizations at once, then searches its users remotely on the async queue and hides the
 * logged-in user and existing members. Clicking a user node toggles it, updates selectedItems and
 * the confirm item, and adds or removes the user on the contact service in the background. The
 * same toggle is repeated on every other node with the same jid. Confirming hands the selection to
 * AddMembersFragment.
 */
package com.pelsatix.messenger.view.group;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.http.UserNotFoundHttpException;
import com.pelsatix.messenger.service.ContactVersionMismatchException;
import com.pelsatix.messenger.service.UserInfo;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.invite.AbstractUserTreeFragment;
import com.pelsatix.messenger.view.invite.SelectableUser;
import com.pelsatix.messenger.view.invite.UserNodeViewFactory;
import com.pelsatix.messenger.view.invite.UserNodeViewFactory.NodeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Relies on nodesByGroupId, treeView, nodeClickListener and progressArea from
 * AbstractUserTreeFragment; the tree is built lazily through loadRemoteChildren and clicks arrive
 * through onNodeClicked.
 */
public final class GroupMemberSelectFragment extends AbstractUserTreeFragment {

    private static final String GROUP_ID_KEY = "groupId";

    /**
     * Read from the arguments in onViewCreated; every contact-service call and the confirm
     * hand-off use it.
     */
    private long groupId;

    /**
     * Current group members; toSearchItem reads it, so it must be loaded before any user node is
     * built.
     */
    private List<Message2> groupMembers;

    /**
     * Picked users in click order; it decides whether confirm is visible, keeps rebuilt nodes
     * ticked, and is passed on when confirming.
     */
    private List<SelectableUser> selectedItems = new ArrayList<>(20);

    /**
     * True while a click is being repeated on a duplicate node, so that re-entry only flips the
     * node's state and skips the list, menu and service work.
     */
    private Boolean ignoreSelectionChange = false;

    /**
     * Kept so click handling can call onPrepareOptionsMenu directly without waiting for the
     * framework.
     */
    private Menu optionsMenu;

    /**
     * Only the group id goes into the arguments bundle; it is read back in onViewCreated.
     */
    public static GroupMemberSelectFragment newInstance(long groupId) {
        Bundle bundle = new Bundle();
        bundle.putLong(GROUP_ID_KEY, groupId);
        GroupMemberSelectFragment fragment = new GroupMemberSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The caller's list object is stored as the selection itself, not copied into the bundle, so
     * later picks here add to and remove from that same list.
     */
    public static GroupMemberSelectFragment newInstanceWithSelection(long groupId, List<SelectableUser> selectedItems) {
        Bundle bundle = new Bundle();
        bundle.putLong(GROUP_ID_KEY, groupId);
        GroupMemberSelectFragment fragment = new GroupMemberSelectFragment();
        fragment.setArguments(bundle);
        fragment.selectedItems = selectedItems;
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items added by other fragments or the activity so only the tree menu shows.
        menu.clear();
        inflater.inflate(R.menu.tree, menu);
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
            case R.id.confirm: {
                // Confirm goes through showNoResultMessage, which opens AddMembersFragment when
                // something is picked.
                showNoResultMessage();
                return true;
            }
            // Every other item is reported as handled too, so nothing is passed on.
            default: {
                return true;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemToDisable = menu.findItem(R.id.confirm);
        // Confirm is shown only for a non-empty selection. This is also called with optionsMenu,
        // so onCreateOptionsMenu must have run before any node click.
        if (CollectionChecks.isNotEmpty(selectedItems)) {
            itemToDisable.setVisible(true);
        } else {
            itemToDisable.setVisible(false);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        groupId = bundle.getLong(GROUP_ID_KEY);
        // Loaded synchronously before any child is expanded, because toSearchItem filters against
        // it.
        groupMembers = getContactService().getGroupMembers(groupId);

    }

    @Override
    protected void onNodeClicked(com.unnamed.b.atv.model.TreeNode treeNode) {
        // Only user nodes carry a row; organization nodes have a null row and are made
        // non-selectable in loadRemoteChildren.
        SelectableUser selectableUser = ((UserNodeViewFactory.NodeData) treeNode.getValue()).row;
        if (selectableUser.selected) {
            treeNode.setSelected(false);
            selectableUser.selected = false;
            // A repeated click on a duplicate node stops here, after flipping only its own state.
            if (!ignoreSelectionChange) {

                // The loop breaks right after remove, so the for-each iterator is never advanced
                // over the changed list.
                for (SelectableUser item : selectedItems) {
                    if (item.user.getJid().equals(selectableUser.user.getJid())) {
                        selectedItems.remove(item);
                        onPrepareOptionsMenu(optionsMenu);
                        break;
                    }
                }

                // Removal from the group is sent right away, not on confirm.
                removeContact(selectableUser.user.getJid());

                // Mirror the deselection on the other nodes of the same user.
                List<com.unnamed.b.atv.model.TreeNode> nodeList = nodesByGroupId.get(selectableUser.user.getJid());
                // Null when no node for this jid was registered by loadRemoteChildren.
                if (nodeList != null) {

                    for (com.unnamed.b.atv.model.TreeNode node : nodeList) {
                        if (node != treeNode) {
                            // Set inside the loop because a re-entrant call clears the flag at its
                            // end; with three nodes for one jid, it is set again before each of
                            // the two other clicks.
                            ignoreSelectionChange = true;
                            nodeClickListener.onClick(node, node.getValue());
                            // The view holder is toggled explicitly so the duplicate's checkbox
                            // matches the clicked node.
                            node.getViewHolder().toggle(false);
                        }
                    }
                }
            }
        } else {
            treeNode.setSelected(true);
            selectableUser.selected = true;
            if (!ignoreSelectionChange) {

                // Appended at the end, keeping click order for AddMembersFragment.
                selectedItems.add(selectedItems.size(), selectableUser);
                onPrepareOptionsMenu(optionsMenu);
                // The user is added to the group immediately, mirrored by removeContact on
                // deselect.
                addChildUsers(selectableUser.user.getJid());

                // Mirror the selection on the other nodes of the same user.
                List<com.unnamed.b.atv.model.TreeNode> nodeList = nodesByGroupId.get(selectableUser.user.getJid());
                if (nodeList != null) {

                    for (com.unnamed.b.atv.model.TreeNode node : nodeList) {
                        if (node != treeNode) {
                            ignoreSelectionChange = true;
                            nodeClickListener.onClick(node, node.getValue());
                            node.getViewHolder().toggle(true);
                        }
                    }
                }
            }
        }
        // Always cleared, so the next real click is handled in full even after a forwarded one.
        ignoreSelectionChange = false;
    }


    @Override
    public void loadRemoteChildren(com.unnamed.b.atv.model.TreeNode node) {
        // Hides the soft keyboard before the tree grows.
        KeyboardUtils.hideKeyboard(getActivity());
        NodeData nodeData = (NodeData) node.getValue();
        Device child = nodeData.organization;

        // Organizations
        List<Device> children = getOrganizationService().listOrganizations(child.getName());
        // Sub-organizations come synchronously from the organization service, named by the
        // expanded node's Device name.
        if (CollectionChecks.isNotEmpty(children)) {
            sortUsersByOrder(children);

            for (Device item : children) {
                NodeData NodeData = new NodeData(null, item);
                com.unnamed.b.atv.model.TreeNode newNode = new com.unnamed.b.atv.model.TreeNode(NodeData);
                // Organization nodes only expand; they never enter the selection.
                newNode.setSelectable(false);
                node.addChild(newNode);
            }
        }

        // The user search runs off the main thread, and its result is added under the same node
        // once it arrives.
        getAsyncQueue().submit(new Callable<List<UserInfo>>() {
                           @Override
                           public List<UserInfo> call() throws UserNotFoundHttpException {
                               try {
                                   // Get users.
                                   return getSessionManager().searchUsersRemote(child.getName());
                               } catch (UserNotFoundHttpException ex) {
                                   // No users for this organization is shown as an empty branch,
                                   // not as an error.
                                   return Collections.emptyList();
                               }
                           }
                       }
        ).addResultListener(new ResultListener<List<UserInfo>>() {
            @Override
            public void onResult(List<UserInfo> users) {
                if (CollectionChecks.isNotEmpty(users)) {
                    sortUsersByName(users);
                    for (UserInfo user : users) {

                        // The logged-in user is never offered.
                        if (user.getJid().equals(getLoginId())) {
                            continue;
                        }

                        // A null from toSearchItem means an existing member or a user the
                        // superclass rejects, so no node is made.
                        SelectableUser selectableUser = toSearchItem(user, child.getName());
                        if (selectableUser != null) {
                            NodeData NodeData = new NodeData(selectableUser, null);
                            com.unnamed.b.atv.model.TreeNode newNode = new com.unnamed.b.atv.model.TreeNode(NodeData);
                            // The same jid can appear under several organizations. Every node for
                            // a jid is kept in nodesByGroupId so selection can be mirrored across
                            // them.
                            if (nodesByGroupId.containsKey(user.getJid())) {
                                List<com.unnamed.b.atv.model.TreeNode> treeNodeList = nodesByGroupId.get(user.getJid());
                                if (!treeNodeList.contains(newNode)) {
                                    treeNodeList.add(newNode);
                                }
                            } else {
                                List<com.unnamed.b.atv.model.TreeNode> treeNodeList = new ArrayList<>();
                                treeNodeList.add(newNode);
                                nodesByGroupId.put(user.getJid(), treeNodeList);
                            }

                            // Added through treeView rather than node.addChild, because this runs
                            // after the branch may already be displayed.
                            treeView.addNode(node, newNode);
                        }
                    }
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())
        ).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Runs through FragmentResumedCallback for success and failure alike, hiding the
                // spinner.
                progressArea.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected SelectableUser toSearchItem(UserInfo user, String organizationName) {
        // A null from the superclass is passed straight on.
        SelectableUser selectableUser = super.toSearchItem(user, organizationName);

        if (selectableUser == null) {
            return null;
        } else {

            // Users picked earlier start ticked when a branch is re-expanded.
            for (SelectableUser item : selectedItems) {
                if (item.user.getJid().equals(user.getJid())) {
                    selectableUser.selected = true;
                    break;
                }
            }

            // A picked user is shown even if already a member. Example: selection {a}, members {a,
            // b}: a shows ticked, b is hidden, c shows unticked.
            if (!selectableUser.selected) {
                for (Message2 member : groupMembers) {
                    // Member identity is matched by getSenderName against the user's jid.
                    if (member.getSenderName().equals(user.getJid())) {
                        return null;
                    }
                }
            }
        }
        return selectableUser;
    }

    private void showNoResultMessage() {
        // Nothing happens with an empty selection or when ClickGuard.allowClick() returns false.
        if (CollectionChecks.isNotEmpty(selectedItems)) {
            if (ClickGuard.allowClick()) {
                loadSearchNodes();
            }
        }
    }

    private void rebuildTree() {
        // Shown for ContactVersionMismatchException from the add or remove calls; it only shows a
        // centered toast.
        Toast toast = ToastUtils.createToast(getActivity(), R.string.toast_error_contact_version_mismatch);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void loadSearchNodes() {
        // The same selectedItems list is handed over.
        AddMembersFragment addMembersFragment = AddMembersFragment.newInstance(groupId, selectedItems);
        ((MainActivity)getActivity()).showFragment(addMembersFragment, 2);
    }

    private void addChildUsers(final String userId) {
        // Runs the group add on the async queue; success needs no UI change.
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getContactService().addUserToGroup(groupId, userId);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {

            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                // A version mismatch shows the toast; any other error goes to the default
                // FragmentErrorHandler handling.
                if (t instanceof ContactVersionMismatchException) {
                    rebuildTree();
                } else {
                    super.handleError(t);
                }
            }
        });
    }

    private void removeContact(final String userId) {
        // The same flow as addChildUsers, but removing the user from the group.
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getContactService().removeUserFromGroup(groupId, userId);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {

            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                if (t instanceof ContactVersionMismatchException) {
                    rebuildTree();
                } else {
                    super.handleError(t);
                }
            }
        });
    }

}
