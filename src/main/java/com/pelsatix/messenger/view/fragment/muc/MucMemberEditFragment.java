/*
 * Lets the user pick people from an organization tree to add to a group chat room, either while
 * creating a room (operation CREATE, where the picks go back to a CreateRoomFragment) or for an
 * existing room (where the picks open a MucInviteFragment). The current picks live in
 * selectedMembers, and confirming runs rebuildTree. The same user can appear under several
 * organization nodes, so onNodeClicked uses nodesByGroupId and the syncing flag to select or
 * deselect every node for that jid together. loadRemoteChildren fills an organization node with
 * sub-organizations right away and with users fetched asynchronously. toSearchItem drops active
 * room members and marks users who are already picked.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.unnamed.b.atv.model.TreeNode;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.dao.RoomUser;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.http.UserNotFoundHttpException;
import com.pelsatix.messenger.service.MucDisabledException;
import com.pelsatix.messenger.service.MucNotEnabledException;
import com.pelsatix.messenger.service.UserInfo;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.invite.AbstractUserTreeFragment;
import com.pelsatix.messenger.view.invite.SelectableUser;
import com.pelsatix.messenger.view.invite.UserNodeViewFactory;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class MucMemberEditFragment extends AbstractUserTreeFragment {

    private static final TaggedLogger LOG = TaggedLogger.forClass(MucMemberEditFragment.class);

    private static final String ARG_ROOM_JID = "roomJid";

    private static final String ARG_OPERATION = "operation";

    /**
     * Cap on existing room member records plus new picks, checked only for an existing room: 190
     * records plus 10 picks gives 200 and passes, while 190 plus 11 gives 201 and is refused.
     */
    private static final int MAX_MEMBER_COUNT = 200;

    private Transfer room;

    private int operation;

    private Menu menu;

    /**
     * Replaced by the list passed to newInstance, or in CREATE mode by the list memberSelector
     * returns in onViewCreated.
     */
    private List<SelectableUser> selectedMembers = new ArrayList<>(20); //members to be processed

    /**
     * Set only when a room jid is given, so in CREATE mode it stays null and toSearchItem skips
     * the membership filter.
     */
    private List<RoomUser> members;                           //original room members

    /**
     * True while onNodeClicked is replaying a click on another node of the same user, so that
     * nested call does not replay again and does not add to selectedMembers a second time.
     */
    private Boolean syncing = false;

    /**
     * Set only by the CREATE-mode newInstance; it supplies the initial picks and receives the
     * final ones.
     */
    private CreateRoomFragment memberSelector;

    /**
     * Confirms the selection and does nothing when it is empty. In CREATE mode the picks are
     * handed back and this screen is popped. Otherwise the room size limit is checked first, and a
     * failure shows a toast and pops instead of opening the invite screen.
     */
    private void rebuildTree() {
        if (CollectionChecks.isEmpty(selectedMembers)) {
            return;
        }

        if (operation == Operation.CREATE.getValue()) {
            memberSelector.setInvitees(selectedMembers);

            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            // The existing count is the size of the room's RoomUser list, fetched fresh rather
            // than taken from the members field.
            if (getSettingsService().findMessagesByRoomId(room.getOid()).size() + selectedMembers.size() > MAX_MEMBER_COUNT) {
                ToastUtils.showError(getContext(), getString(R.string.toast_error_muc_edit_member_limit, MAX_MEMBER_COUNT));

                getActivity().getSupportFragmentManager().popBackStack();

                return;
            }

            openMemberEditor(room);
        }
    }

    /**
     * Looks the room up again by its oid and compares the login id with that stored room's
     * getMimeType value.
     */
    private boolean isRoomOwner() {
        Transfer room = getSettingsService().findRoomById(this.room.getOid());

        return getLoginId().equals(room.getMimeType());
    }

    private void openMemberPicker() {
        TalkListFragment fragment = TalkListFragment.newInstance();
        ((MainActivity) getActivity()).replaceFragment(fragment, 2);
    }

    @Override
    protected void afterAuthRetry() {
        // Both the network check and the device check must pass. Either exception sends the user
        // back to the talk list with a toast.
        try {
            getNetworkService().checkMucEnabled();

            getDeviceService().requireMucEnabled();
        } catch (MucNotEnabledException | MucDisabledException e) {
            showErrorAndExit(R.string.message_room_not_enable);
            return;
        }

        // Leaves only when the edit policy forbids editing and the operation is not CREATE, so
        // creating a room is never blocked by the policy.
        if (!(showNoResultMessage() || Operation.toOperation(operation) == Operation.CREATE)) {
            ToastUtils.show(getActivity(), R.string.message_room_edit_disable);

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void showForcePasswordCreate() {
        // With picks present this acts as a confirm, guarded by ClickGuard against repeated taps.
        // With no picks the parent's behavior runs.
        if (CollectionChecks.isNotEmpty(selectedMembers)) {
            if (ClickGuard.allowClick()) {
                rebuildTree();
            }
        } else {
            super.showForcePasswordCreate();
        }
    }

    public boolean showNoResultMessage() {
        // Whether the room may be edited depends on the room edit policy
        switch (getDeviceService().getMucMaxRoomCount()) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                return isRoomOwner();
        }

        return true;
    }

    /**
     * Returns the room being edited, which is null in CREATE mode.
     */
    public Transfer loadSearchNodes() {
        return room;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Moves focus from the search field to the root view before searching. Returning true
        // marks the submit as handled.
        rootView.requestFocus();

        searchUsers(s);

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.tree, menu);

        // The menu is kept so onNodeClicked can call onPrepareOptionsMenu to refresh the confirm
        // button after each pick.
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The root view must be focusable in touch mode to receive key events at all.
        rootView.setFocusableInTouchMode(true);

        rootView.setFocusable(true);

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is consumed. In CREATE mode it returns to the
                // talk list instead of popping, and every other key falls through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (operation == Operation.CREATE.getValue()) {
                        openMemberPicker();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.confirm: {
                rebuildTree();
                return true;
            }

            case android.R.id.home: {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }

        // Every item reports itself handled, including ones not matched above.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.confirm);

        // The confirm item is visible exactly when at least one user is picked.
        if (CollectionChecks.isNotEmpty(selectedMembers)) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Bundle argument = getArguments();

        String roomJid = argument.getString(ARG_ROOM_JID);

        operation = argument.getInt(ARG_OPERATION);

        // A null jid means CREATE mode, so no room or member list is loaded.
        if (roomJid != null) {
            room = getSettingsService().getRoom(roomJid);

            members = getSettingsService().findMessagesByRoomId(room.getOid());
        }

        if (operation == Operation.CREATE.getValue()) {
            // In CREATE mode the starting picks come from memberSelector, overriding the initial
            // empty list. All of these fields are set before super.onViewCreated runs.
            selectedMembers = memberSelector.showForceCreatePassword();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds the screen for an existing room. The jid and operation go into the Bundle, but the
     * picks are held in a plain field.
     */
    public static MucMemberEditFragment newInstance(String roomJid, Operation operation, List<SelectableUser> members) {
        Bundle argument = new Bundle();

        argument.putString(ARG_ROOM_JID, roomJid);
        argument.putInt(ARG_OPERATION, operation.getValue());

        MucMemberEditFragment fragment = new MucMemberEditFragment();
        fragment.setArguments(argument);
        fragment.selectedMembers = members;

        return fragment;
    }

    /**
     * Shows the message, then goes to the talk list rather than back.
     */
    private void showErrorAndExit(int message) {
        ToastUtils.show(getActivity(), message);

        openMemberPicker();
    }

    @Override
    protected void onNodeClicked(TreeNode node) {
        // Toggles one user node and keeps selectedMembers and the confirm button in step with it.
        UserNodeViewFactory.NodeData nodeData = (UserNodeViewFactory.NodeData) node.getValue();

        SelectableUser user = nodeData.row;

        SelectableUser found = null;

        if (user.selected) {        //Selected, then deselect
            node.setSelected(false);

            user.selected = false;

            String jid = user.user.getJid();

            // The match is by jid, not by object, because each tree node builds its own
            // SelectableUser for the same person.
            for (SelectableUser selected : selectedMembers) {
                if (jid.equals(selected.user.getJid())) {
                    found = selected;
                    break;
                }
            }

            if (found != null) {
                selectedMembers.remove(found);

                onPrepareOptionsMenu(menu);     //Update confirm button visibility
            }

            //Unselect other nodes of the same user
            if (!syncing) {
                // nodesByGroupId maps a jid to every tree node for that user. Each other node gets
                // a replayed click, which deselects it through this same method, and its view is
                // unchecked.
                List<TreeNode> nodes = nodesByGroupId.get(jid);
                if (nodes != null) {
                    for (TreeNode node1 : nodes) {
                        if (node1 != node) {
                            syncing = true;
                            nodeClickListener.onClick(node1, node1.getValue());
                            node1.getViewHolder().toggle(false);
                        }
                    }
                }
            }
        } else {
            node.setSelected(true);

            user.selected = true;

            if (!syncing) {
                // Example: user X appears under organizations A and B. A tap under A adds X once,
                // then replays a click on B's node with syncing set, which marks that node
                // selected without adding X again, and checks its view.
                if (!selectedMembers.contains(user)) {
                    selectedMembers.add(user);

                    onPrepareOptionsMenu(menu);     //Update confirm button visibility
                }

                //Select other nodes of the same user
                List<TreeNode> nodes = nodesByGroupId.get(user.user.getJid());
                if (nodes != null) {
                    for (TreeNode node1 : nodes) {
                        if (node1 != node) {
                            syncing = true;
                            nodeClickListener.onClick(node1, node1.getValue());
                            node1.getViewHolder().toggle(true);
                        }
                    }
                }
            }
        }

        // The flag is cleared at the end of every call, nested ones included, which is why the
        // loops set it again before each replayed click.
        syncing = false;
    }

    /**
     * Builds the screen for CREATE mode with no room jid. memberSelector both supplies and
     * receives the picks.
     */
    public static MucMemberEditFragment newInstance(CreateRoomFragment memberSelector, Operation operation) {
        Bundle argument = new Bundle();

        argument.putString(ARG_ROOM_JID, null);
        argument.putInt(ARG_OPERATION, operation.getValue());

        MucMemberEditFragment fragment = new MucMemberEditFragment();
        fragment.setArguments(argument);
        fragment.memberSelector = memberSelector;

        return fragment;
    }

    @Override
    public void loadRemoteChildren(final TreeNode node) {
        // Expands an organization node. Child organizations are added at once as non-selectable
        // nodes, sorted by order, and the organization's users are then searched remotely off the
        // main thread.
        KeyboardUtils.hideKeyboard(getActivity());

        final Device organization = ((UserNodeViewFactory.NodeData) node.getValue()).organization;

        List<Device> terminals = getOrganizationService().listOrganizations(organization.getName());

        if (CollectionChecks.isNotEmpty(terminals)) {
            AbstractUserTreeFragment.sortUsersByOrder(terminals);

            for (Device terminal : terminals) {
                TreeNode userNode = new TreeNode(new UserNodeViewFactory.NodeData(null, terminal));
                userNode.setSelectable(false);
                node.addChild(userNode);
            }
        }

        getAsyncQueue()
                .submit(new Callable<List<UserInfo>>() {
                    @Override
                    public List<UserInfo> call() throws UserNotFoundHttpException {
                        try {
                            // A not-found response means the organization has no users, so it
                            // becomes an empty list instead of a failure.
                            return getSessionManager().searchUsersRemote(organization.getName());
                        } catch (UserNotFoundHttpException e) {
                            //Department is empty
                            return Collections.emptyList();
                        }
                    }
                })
                .addResultListener(new ResultListener<List<UserInfo>>() {
                    @Override
                    public void onResult(List<UserInfo> result) {
                        if (CollectionChecks.isNotEmpty(result)) {
                            AbstractUserTreeFragment.sortUsersByName(result);

                            for (UserInfo user : result) {

                                // The logged-in user is never listed.
                                if (!user.getJid().equals(getLoginId())) {
                                    SelectableUser searchItem = toSearchItem(user, organization.getName());

                                    // A null item means the user is already an active room member,
                                    // so no node is created.
                                    if (searchItem != null) {
                                        TreeNode userNode = new TreeNode(new UserNodeViewFactory.NodeData(searchItem, null));

                                        // Each new node is registered under its jid so selection
                                        // can later be mirrored across organizations.
                                        if (nodesByGroupId.containsKey(user.getJid())) {
                                            List<TreeNode> beans = nodesByGroupId.get(user.getJid());

                                            if (!beans.contains(userNode)) {
                                                beans.add(userNode);
                                            }
                                        } else {
                                            List<TreeNode> beans = new ArrayList<>();

                                            beans.add(userNode);

                                            nodesByGroupId.put(user.getJid(), beans);
                                        }

                                        treeView.addNode(node, userNode);
                                    }
                                }
                            }
                        }
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()))
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        // Runs through FragmentResumedCallback's onResumed after success or
                        // failure, hiding the progress area.
                        progressArea.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected SelectableUser toSearchItem(UserInfo result, String organizationId) {
        // Returns null for a room member whose status is anything other than CANCELED, WITHDREW or
        // REJECTED. Members in those three states can be picked again.
        if (members != null) {
            for (RoomUser member : members) {
                MucStatus status = MucStatus.toMucStatus(member.getScore());

                if (member.getName().equals(result.getJid())                         //Member exist
                        && status != MucStatus.CANCELED                            //Invitation not canceled
                        && status != MucStatus.WITHDREW                            //User not withdrew
                        && status != MucStatus.REJECTED) {                         //Invitation not rejected by user
                    return null;
                }
            }
        }

        //Department may have changed, replace with modified one
        UserInfo user = result;

        // When the search result belongs to a different organization than the node being expanded,
        // a copy is given that node's organization, and the result object itself is left
        // unchanged.
        if (!user.getOrganizationId().equals(organizationId)) {
            user = UserInfo.copyOf(result);
            user.setOrganizationId(organizationId);
        }

        //Construct new search result
        SelectableUser item = super.toSearchItem(user, organizationId);

        // The parent may also reject the user.
        if (item == null) {
            return null;
        }

        //Check if user selected
        for (SelectableUser selectableUser : selectedMembers) {
            if (selectableUser.user.getJid().equals(result.getJid())) {
                item.selected = true;
                break;
            }
        }

        return item;
    }

    private void openMemberEditor(Transfer room) {
        // Hands the room and the current picks to the invite screen, which replaces this one.
        MucInviteFragment fragment = MucInviteFragment.newInstance(room, selectedMembers);
        ((MainActivity) getActivity()).replaceFragment(fragment, 2);
    }
}
