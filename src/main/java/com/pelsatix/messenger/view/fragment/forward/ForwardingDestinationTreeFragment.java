/*
 * Builds an Android tree view of organizations and their users so the user can pick
 * message-forwarding destinations. A background step syncs organizations and reads a setting, and
 * then either one top organization node or every top organization node is placed under the root.
 * Clicking an organization node loads its suborganizations and its users on demand, and clicking a
 * user node checks or unchecks it. The checked users live in the static checkedDestinations list,
 * which drives the parent's confirm button. showSearchResults builds a second, search-only layout
 * from organizationChildren, userNodeMap and expandedIds, and populateTree renders it. Every node
 * shown for a user JID is kept in destinationNodesByJid, so checking one node updates all nodes
 * for that user.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.http.UserNotFoundHttpException;
import com.pelsatix.messenger.service.UserInfo;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingTreeNodeAdapter.NodeData;
import com.pelsatix.messenger.view.fragment.setting.userSearch.UserSearchSettingType;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * Fragment that is hosted inside a parent dialog fragment; it reads that parent's confirm button
 * and updates its label as the checked destinations change.
 */
@SuppressWarnings("PMD")
public class ForwardingDestinationTreeFragment extends BaseFragment {

    private static final TaggedLogger log = TaggedLogger.forClass(ForwardingDestinationTreeFragment.class);

    /**
     * Bundle key under which newInstance stores the checked-destination list and onViewCreated
     * reads it back.
     */
    private static final String FORWARDING_LIST_KEY = "forwardingDestinationList";

    /**
     * Stays null until the background load in onViewCreated succeeds, which is why onPause,
     * onSaveInstanceState and resetTree check it first.
     */
    protected AndroidTreeView treeView;

    /**
     * Parsed from the private-organization-display setting. When true, the tree has one root node
     * (topOrganization) held in lastNode. When false, it has one root node per top organization,
     * held in userNodes.
     */
    private boolean isPrivateOrganizationDisplay;

    private ViewGroup container;
    private TreeNode rootNode;
    /**
     * In private mode this is the single top node. Otherwise it ends up as the last top node
     * created, and resetTree uses it only as a "tree was built" check.
     */
    private TreeNode lastNode;

    /**
     * Always the first element of topOrganizations, so the background load fails if the service
     * returns no organizations.
     */
    private Device topOrganization;
    private List<Device> topOrganizations;

    /**
     * Top-level nodes in non-private mode; they are kept here so they can be added back under the
     * root after a search has removed them.
     */
    private List<TreeNode> userNodes;
    /**
     * Root organizations reached while building the search tree; populateTree renders only the top
     * nodes whose organization is in this set.
     */
    private LinkedHashSet<Device> rootOrganizations;

    /**
     * Search-only map from a parent organization key to its child organizations; its insertion
     * order follows the order in which buildOrganizationTree and addChildOrganizations register
     * entries.
     */
    private HashMap<String, List<Device>> organizationChildren;
    /**
     * Search-only map from an organization key to the user nodes created for users who belong to
     * that organization.
     */
    private HashMap<String, List<TreeNode>> userNodeMap;
    /**
     * Keys (getName) of the organizations that matched the current search.
     */
    private List<String> organizationIds;
    /**
     * Organization keys whose users are fetched from the server by loadUsersUnderOrg while the
     * tree is built, instead of being taken from userNodeMap.
     */
    private List<String> expandedIds;

    /**
     * Every synced organization keyed by getName; filled on the background thread in onViewCreated
     * and used to resolve parent keys and user memberships.
     */
    protected HashMap<String, Device> organizationsById = new HashMap<>();
    /**
     * Every tree node per user JID. One user can appear under several organizations, and this map
     * lets a check on one node be mirrored onto the others.
     */
    protected HashMap<String, List<TreeNode>> destinationNodesByJid = new HashMap<>();

    /**
     * Static, so the list is shared by every instance of this fragment. It is replaced only when
     * the arguments carry a list, and toggleDestination adds to and removes from that same object.
     */
    private static ArrayList<DisplayForwardingDestination> checkedDestinations;
    /**
     * Maximum number of destinations that may be checked, taken from the network service's member
     * limit.
     */
    private int forwardingLimit;

    private View rootView;
    private View progressArea;
    private Button confirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_treeview, container, false);
        Fragment forwardDialog = getParentFragment();

        // Assumes a parent fragment whose view is already created and contains the confirmation
        // button; the cast fails if that id is not a Button.
        confirmButton = (Button) forwardDialog.getView().findViewById(R.id.messageForwardingConfirmationButton);
        progressArea = rootView.findViewById(R.id.searchProgressBarArea);
        return rootView;
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    @Override
    protected boolean isTitleShown() {
        return false;
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected boolean isHomeButtonEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Takes the tree view back out of the container so that the next onViewCreated can add a
        // new one.
        container.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // 最上位組織のノードを作り直して追加し直す
        if (isPrivateOrganizationDisplay && treeView != null && lastNode != null && rootNode != null) {
            treeView.removeNode(lastNode);
            lastNode = new TreeNode(new NodeData(null, topOrganization));
            treeView.addNode(rootNode, lastNode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The serialized expand state is written both to the outgoing bundle and to the fragment
        // arguments; onViewCreated restores it only from savedInstanceState.
        if (treeView != null) {
            outState.putString("tState", treeView.getSaveState());
            getArguments().putString("tState", treeView.getSaveState());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If no list was passed, the static checkedDestinations keeps whatever an earlier instance
        // left there.
        Serializable serializable = getArguments().getSerializable(FORWARDING_LIST_KEY);
        if (serializable != null) {
            checkedDestinations = (ArrayList<DisplayForwardingDestination>) serializable;
        }

        forwardingLimit = getNetworkService().getMemberLimit();
        container = (ViewGroup) view.findViewById(R.id.container);
        showLoadingDialog();

        // Runs in the background: it syncs organizations, indexes them by name, reads the
        // private-display setting and loads all organizations. The result listener below builds
        // the tree only after this step succeeds.
        getAsyncQueue().submitRunnable(() -> {
            // 内部のorganizationMap作成
            getOrganizationService().syncOrganization();
            for (Device org : getOrganizationService().getOrganizations()) {
                organizationsById.put(org.getName(), org);
            }
            // 設定項目の取得
            String enableValue = getSettingService().getSetting(UserSearchSettingType.PRIVATE_ORGANIZATION_DISPLAY_ENABLED.getKey());
            isPrivateOrganizationDisplay = Boolean.parseBoolean(enableValue);
            topOrganizations = getOrganizationService().getAllOrganizations();
            // Throws if the list is empty; the failure listener then shows an error toast and pops
            // the back stack.
            topOrganization = topOrganizations.get(0);

        }).addResultListener(aVoid -> {

            rootNode = TreeNode.root();

            // Private mode shows only the first organization as a single expandable node;
            // otherwise every top organization becomes a root child, ordered by sortOrganizations.
            if (isPrivateOrganizationDisplay) {

                lastNode = new TreeNode(new NodeData(null, topOrganization));
                rootNode.addChild(lastNode);
            } else {
                sortOrganizations(topOrganizations);
                userNodes = new ArrayList<>();
                // Created here so that a search in non-private mode has a set ready to collect
                // root organizations.
                rootOrganizations = new LinkedHashSet<>();
                for (Device org : topOrganizations) {
                    lastNode = new TreeNode(new NodeData(null, org));
                    userNodes.add(lastNode);
                    rootNode.addChild(lastNode);
                }
            }

            treeView = new AndroidTreeView(getActivity(), null);
            treeView.setRoot(rootNode);
            treeView.setDefaultAnimation(false);
            treeView.setDefaultViewHolder(ForwardingTreeNodeAdapter.class);
            treeView.setDefaultNodeClickListener(nodeClickListener);
            treeView.setDefaultNodeLongClickListener(nodeLongClickListener);
            // Selection mode lets toggleDestination and toggleChecked mark nodes as selected
            // through setSelected and the view holder.
            treeView.setSelectionModeEnabled(true);

            container.addView(treeView.getView());

            // Restores the expand state saved in onSaveInstanceState; an empty or missing string
            // leaves the tree collapsed.
            if (savedInstanceState != null) {
                String state = savedInstanceState.getString("tState");
                if (!TextUtils.isEmpty(state)) {
                    treeView.restoreState(state);
                }
            }

        }).addFailureListener((Throwable e1) -> {
            ToastUtils.showError(getMainActivity(), R.string.toast_error_unknown);
            log.error("Cannot create TreeView.", e1);
            getActivity().getSupportFragmentManager().popBackStack();
        }).addCompletionListener(() -> {
            // Runs whether or not the tree was built.
            hideMainMenu();
        });

    }

    /**
     * Gives subclasses the progress overlay view.
     */
    protected View showForcePasswordCreate() {
        return progressArea;
    }

    /**
     * Clears all top nodes and lets refreshTree put back the initial top nodes without their
     * loaded children; this does nothing before the tree exists.
     */
    protected void resetTree() {
        if (treeView == null || lastNode == null) {
            return;
        }
        List<TreeNode> nodeList = rootNode.getChildren();
        // Counts down from the starting size but always removes index 0, because each removal
        // shortens the same children list.
        for (int i = nodeList.size(); i > 0; i--) {
            treeView.removeNode(nodeList.get(0));
        }
        refreshTree();
    }

    /**
     * Strips the children of the top nodes and re-adds those nodes under the root, collapsed. In
     * non-private mode, rootOrganizations is emptied as well.
     */
    private void refreshTree() {
        if (isPrivateOrganizationDisplay) {

            if (!lastNode.isLeaf()) {
                List<TreeNode> children = lastNode.getChildren();
                for (int i = children.size(); i > 0; i--) {
                    treeView.removeNode(children.get(0));
                }
            }
            treeView.addNode(rootNode, lastNode);
        } else {
            for (TreeNode userNode : userNodes) {
                if (userNode.isLeaf()) {
                    continue;
                }
                List<TreeNode> children = userNode.getChildren();
                for (int i = children.size(); i > 0; i--) {
                    treeView.removeNode(children.get(0));
                }
                rootOrganizations.clear();
            }
            for (TreeNode userNode : userNodes) {
                treeView.addNode(rootNode, userNode);
            }
        }
        treeView.collapseAll();
    }

    @SuppressWarnings("unchecked")
    protected void showSearchResults(String key, List<DisplayForwardingDestination> users) {

        KeyboardUtils.hideKeyboard(getActivity());
        rootView.requestFocus();
        progressArea.setVisibility(View.VISIBLE);

        List<TreeNode> nodeList = rootNode.getChildren();
        for (int i = nodeList.size(); i > 0; i--) {
            treeView.removeNode(nodeList.get(0));
        }
        // Removes the search or lazily loaded children of each top node as well as the top nodes
        // themselves, so that populateTree can re-add those nodes with fresh children.
        if (!isPrivateOrganizationDisplay) {
            for (TreeNode userNode : userNodes) {
                List<TreeNode> children = userNode.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    continue;
                }
                for (int i = children.size(); i > 0; i--) {
                    treeView.removeNode(children.get(0));
                }
                rootOrganizations.clear();
            }
        } else if (!lastNode.isLeaf()) {
            List<TreeNode> children = lastNode.getChildren();
            for (int i = children.size(); i > 0; i--) {
                treeView.removeNode(children.get(0));
            }
        }
        // オーガニゼーションの取得
        List<Device> searchedOrgs = getOrganizationService().getOrganizationsByName(key);

        // Stops early when neither users nor organizations matched, before any search map is
        // reset.
        if (CollectionChecks.isEmpty(users) && CollectionChecks.isEmpty(searchedOrgs)) {
            showNoSearchResult();
            return;
        }

        organizationChildren = new LinkedHashMap<>();
        userNodeMap = new HashMap<>();
        // Replaced, not cleared, so nodes from the earlier tree no longer receive check mirroring.
        destinationNodesByJid = new HashMap<>();

        organizationIds = new ArrayList<>();
        expandedIds = new ArrayList<>();

        if (CollectionChecks.isNotEmpty(searchedOrgs)) {
            buildOrganizationTree(searchedOrgs);
            // All matched keys are recorded before the loop below, so that a match can be tested
            // against any other match.
            for (Device org : searchedOrgs) {
                organizationIds.add(org.getName());
            }

            for (Device org : searchedOrgs) {
                // If both an organization and its parent matched, the parent's full child list is
                // fetched and the parent's users are loaded remotely. If a matched organization is
                // itself a top organization, its own children and users are loaded the same way.
                if (organizationIds.contains(org.getName()) && organizationIds.contains(org.getLabel())) {
                    addChildOrganizations(org.getLabel());
                    expandedIds.add(org.getLabel());
                } else if (topOrganizations.contains(org)) {
                    addChildOrganizations(org.getName());
                    expandedIds.add(org.getName());
                }
            }
        }

        if (CollectionChecks.isNotEmpty(users)) {
            for (DisplayForwardingDestination user : users) {
                // The logged-in user is never offered as a forwarding destination.
                if (user.getJid().equals(getLoginId())) {
                    log.debug("自分なのでスキップ");
                    continue;
                }
                List<String> belongToList = user.getBelongTos();
                if (CollectionChecks.isEmpty(belongToList)) {
                    continue;
                }
                for (String belongTo : belongToList) {

                    // Memberships in organizations that the sync did not return are ignored.
                    Device organization = organizationsById.get(belongTo);
                    if (organization == null) {
                        continue;
                    }

                    DisplayForwardingDestination destination = UserInfo.fromForwardingDestination(user);
                    destination.setOrganizationId(belongTo);
                    destination.setOrganizationName(organization.getToken());
                    destination.setOrganizationPublic(organization.isEnabled());

                    // When the user's organization was itself a search hit, all of that
                    // organization's users will be fetched remotely through expandedIds, so no
                    // separate node is built for this user.
                    if (organizationIds.contains(belongTo)) {
                        addChildOrganizations(belongTo);
                        expandedIds.add(belongTo);
                    } else {
                        List<Device> orgList = new ArrayList<>();
                        orgList.add(organization);
                        // Registers the organization's chain up to its root, so that the user's
                        // node can be reached from a root node.
                        buildOrganizationTree(orgList);
                        TreeNode userKeyNode = new TreeNode(new NodeData(destination, null));

                        // Each membership yields its own node, so a user who belongs to two
                        // organizations gets two nodes under one JID.
                        if (destinationNodesByJid.containsKey(destination.getJid())) {
                            destinationNodesByJid.get(destination.getJid()).add(userKeyNode);
                        } else {
                            List<TreeNode> userKeyList = new ArrayList<>();
                            userKeyList.add(userKeyNode);
                            destinationNodesByJid.put(destination.getJid(), userKeyList);
                        }

                        if (userNodeMap.containsKey(belongTo)) {
                            List<TreeNode> userKeyMapList = userNodeMap.get(belongTo);
                            ArgumentValidator.checkNotNull(userKeyMapList, "userKeyMapList");
                            userKeyMapList.add(userKeyNode);
                        } else {
                            List<TreeNode> userKeyList = new ArrayList<>();
                            userKeyList.add(userKeyNode);
                            userNodeMap.put(belongTo, userKeyList);
                        }
                    }
                }
            }
        }

        // Catches the case where users matched but none of their organizations were known or
        // usable, so no node would be shown.
        if (CollectionChecks.isEmpty(searchedOrgs) && userNodeMap.size() == 0) {
            showNoSearchResult();
            return;
        }

        populateTree();
    }

    private void showNoSearchResult() {
        progressArea.setVisibility(View.GONE);
        Toast toast = ToastUtils.createToast(getActivity(), R.string.toast_info_no_search_result);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Builds the search subtrees in the background from the maps filled by showSearchResults, then
     * adds the resulting top nodes under the root and expands the first level.
     */
    private void populateTree() {

        getAsyncQueue().submit(() -> {

            List<TreeNode> organizationNodes = new ArrayList<>();

            if (isPrivateOrganizationDisplay) {
                // In private mode, every search result is hung under the single top organization.
                addNodeChildren(topOrganization.getName(), lastNode);
                organizationNodes.add(lastNode);
            } else {
                for (TreeNode ntUserNode : userNodes) {
                    Device organization = ((NodeData) ntUserNode.getValue()).organization;

                    // Only top organizations that buildOrganizationTree reached through a parent
                    // chain are rendered; the other top nodes stay removed until resetTree.
                    if (rootOrganizations.contains(organization)) {
                        addNodeChildren(organization.getName(), ntUserNode);
                        organizationNodes.add(ntUserNode);
                    }
                }
            }
            return organizationNodes;

        })
                .addResultListener(organizationNodes -> {
                    if (isPrivateOrganizationDisplay) {
                        // Private mode always produces exactly one node, so index 0 is the whole
                        // result.
                        treeView.addNode(rootNode, organizationNodes.get(0));
                        treeView.expandLevel(1);
                    } else {

                        for (TreeNode ntUsersNode : organizationNodes) {
                            treeView.addNode(rootNode, ntUsersNode);
                        }
                        treeView.expandLevel(1);
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()))
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        progressArea.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * User nodes carry a destination and toggle their check state; organization nodes carry only
     * an organization and load their children.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = (node, item) -> {
        rootView.requestFocus();

        NodeData nodeData = (NodeData) item;
        if (nodeData.destination != null) {
            toggleDestination(node);
        } else {
            loadNodeChildren(node);
        }
    };

    /**
     * Mirrors a check change onto another node for the same JID. The shared list is not changed
     * here, because toggleDestination has already updated it for the clicked node.
     */
    private void toggleChecked(TreeNode node) {

        List<DisplayForwardingDestination> checked = checkedDestinations;

        NodeData nodeData = (NodeData) node.getValue();
        DisplayForwardingDestination destination = nodeData.destination;
        if (destination.isChecked()) {
            node.setSelected(false);
            destination.setChecked(false);
            node.getViewHolder().toggleSelectionMode(false);
        } else {
            // Compares against the list size after the clicked node was added, so this check
            // decides whether the mirror node is marked as well.
            if (checked.size() <= forwardingLimit) {
                node.setSelected(true);
                destination.setChecked(true);
                node.getViewHolder().toggleSelectionMode(true);
            } else {
                ToastUtils.show(getActivity(), getString(R.string.toast_info_forwarding_destination_limit, forwardingLimit));
            }
        }
    }

    /**
     * A long press on a user node opens that user's profile in a dialog, but only while the server
     * connection is up. Returning true consumes the press on user nodes, and organization nodes
     * return false.
     */
    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = (node, value) -> {
        NodeData nodeData = (NodeData) value;
        if (nodeData.destination != null) {

            if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                return true;
            }
            String jid = nodeData.destination.getJid();
            String name = nodeData.destination.getName();

            View dialogContent = createProfileView(jid, name);
            progressDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setView(dialogContent)
                    .show();
            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return true;
        }
        return false;
    };

    private void loadNodeChildren(TreeNode node) {

        // An expanded node is left as it is, and only a node with no children yet triggers a load,
        // so repeated clicks do not add its children twice.
        if (node.isExpanded()) {
            return;
        }

        if (node.size() == 0) {
            progressArea.setVisibility(View.VISIBLE);

            expandOrganization(node);
        }
    }

    /**
     * Toggles the clicked user node, keeps checkedDestinations in step, mirrors the change onto
     * all other nodes for the same JID, and refreshes the confirm button count.
     */
    private void toggleDestination(TreeNode node) {

        List<DisplayForwardingDestination> checked = checkedDestinations;

        NodeData nodeData = (NodeData) node.getValue();
        DisplayForwardingDestination destination = nodeData.destination;
        if (destination.isChecked()) {
            node.setSelected(false);
            destination.setChecked(false);

            // Removes the first list entry with the same JID rather than this node's own object,
            // because the list may hold an object created from another node or passed in through
            // the arguments.
            DisplayForwardingDestination matched = null;
            String jid = destination.getJid();
            for (DisplayForwardingDestination check : checked) {
                if (jid.equals(check.getJid())) {
                    matched = check;
                    break;
                }
            }
            if (matched != null) {
                checked.remove(matched);
            }
            List<TreeNode> sameUsers = destinationNodesByJid.get(nodeData.destination.getJid());
            if (sameUsers != null) {
                for (TreeNode sameUser : sameUsers) {
                    if (sameUser == node) {
                        continue;
                    }
                    toggleChecked(sameUser);
                }
            }
        } else {
            // New checks are allowed only while the list is below the limit; with a limit of 5 and
            // 5 checked, the sixth click shows the limit toast and changes nothing.
            if (checked.size() < forwardingLimit) {
                node.setSelected(true);
                destination.setChecked(true);
                checked.add(nodeData.destination);

                List<TreeNode> sameUsers = destinationNodesByJid.get(nodeData.destination.getJid());
                if (sameUsers != null) {
                    for (TreeNode sameUser : sameUsers) {
                        if (sameUser == node) {
                            continue;
                        }
                        toggleChecked(sameUser);
                    }
                }
            } else {
                ToastUtils.show(getActivity(), getString(R.string.toast_info_forwarding_destination_limit, forwardingLimit));
            }
        }
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        if (confirmButton == null) {
            return;
        }
        // The label shows the number of checked destinations, or 0 if the list was never set.
        confirmButton.setText(getString(R.string.button_confirm_forwarding_message, checkedDestinations != null ? checkedDestinations.size() : 0));
    }

    /**
     * Stores the already-checked destinations in the arguments so that onViewCreated can restore
     * them into the shared static list.
     */
    public static ForwardingDestinationTreeFragment newInstance(ArrayList<DisplayForwardingDestination> destinations) {

        Bundle args = new Bundle();
        args.putSerializable(FORWARDING_LIST_KEY, destinations);

        ForwardingDestinationTreeFragment fragment = new ForwardingDestinationTreeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For each organization, walks up its parent chain through getLabel and records each child
     * under its parent key in organizationChildren. For example, with C under B under A, C is
     * listed under B, B under A, and A, whose label is null, is added to rootOrganizations. The
     * walk stops as soon as a parent key is already registered, because that parent's own chain
     * was recorded earlier.
     */
    private void buildOrganizationTree(List<Device> organizations) {

        for (Device organization : organizations) {

            Device currentOrganization = organization;
            String key = currentOrganization.getLabel();

            // A top organization gets an empty child list, so that addNodeChildren does not return
            // early for it.
            if (key == null) {
                if (!isPrivateOrganizationDisplay) {
                    rootOrganizations.add(currentOrganization);
                    organizationChildren.put(currentOrganization.getName(), new ArrayList<>());
                }
            }
            while (key != null) {
                if (organizationChildren.containsKey(key)) {
                    // 組織がすでに登録されてる場合はすでに親の階層も含めて登録されてるので子のみ追加
                    List<Device> childrenList = organizationChildren.get(key);
                    ArgumentValidator.checkNotNull(childrenList, "childrenList");
                    if (!childrenList.contains(currentOrganization)) {
                        childrenList.add(currentOrganization);
                    }
                    break;
                } else {
                    // 組織自体の登録とその親組織の登録
                    List<Device> childrenList = new ArrayList<>();
                    childrenList.add(currentOrganization);
                    organizationChildren.put(key, childrenList);
                    currentOrganization = organizationsById.get(key);
                    // The parent key must name an organization present in organizationsById.
                    ArgumentValidator.checkNotNull(currentOrganization, "child");
                    key = currentOrganization.getLabel();

                    if (key == null) {
                        if (!isPrivateOrganizationDisplay) {
                            rootOrganizations.add(currentOrganization);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the server's child list for parent into organizationChildren, skipping children that
     * are already listed; the parent must be a known organization.
     */
    private void addChildOrganizations(String parent) {

        Device parentOrganization = organizationsById.get(parent);
        ArgumentValidator.checkNotNull(parentOrganization, "parent");
        List<Device> children = getOrganizationService().listOrganizations(parent);
        if (CollectionChecks.isEmpty(children)) {
            return;
        }
        if (organizationChildren.containsKey(parent)) {
            List<Device> childrenList = organizationChildren.get(parent);
            ArgumentValidator.checkNotNull(childrenList, "childrenList");
            for (Device child : children) {
                if (!childrenList.contains(child)) {
                    childrenList.add(child);
                }
            }
        } else {
            // On first registration the list returned by the service is stored as it is, so later
            // merges add to that same list.
            organizationChildren.put(parent, children);
        }
    }

    // 選択した組織の下位組織と所属ユーザー（自分を除く）を追加
    private void expandOrganization(TreeNode parent) {

        KeyboardUtils.hideKeyboard(getActivity());

        NodeData parentData = (NodeData) parent.getValue();
        Device organization = parentData.organization;

        // Suborganizations are added at once and in sort order; users follow asynchronously, so
        // they end up below the suborganizations.
        List<Device> suborganizations = getOrganizationService().listOrganizations(organization.getName());
        if (CollectionChecks.isNotEmpty(suborganizations)) {

            sortOrganizations(suborganizations);

            for (Device suborganization : suborganizations) {
                NodeData childData = new NodeData(null, suborganization);
                TreeNode childNode = new TreeNode(childData);
                // Organization nodes are excluded from selection, so only user nodes can show a
                // checked state.
                childNode.setSelectable(false);
                parent.addChild(childNode);
            }
        }

        getAsyncQueue().submit(() -> {
            try {
                return getSessionManager().searchUsersRemote(organization.getName());
            } catch (UserNotFoundHttpException e) {
                // The server reports an organization without users through this exception, so it
                // is treated as an empty list.
                return Collections.<UserInfo>emptyList();
            }
        }).addResultListener((List<UserInfo> userInfoList) -> {
            if (CollectionChecks.isNotEmpty(userInfoList)) {

                sortContacts(userInfoList);

                for (UserInfo user : userInfoList) {
                    if (user.getJid().equals(getLoginId())) {
                        continue;
                    }

                    DisplayForwardingDestination destination = toDestination(user, organization.getName());
                    // Null when the organization is missing or not public, so users of non-public
                    // organizations are never shown here.
                    if (destination != null) {
                        destination.setOrganizationId(organization.getName());
                        destination.setOrganizationName(organization.getToken());
                        destination.setOrganizationPublic(organization.isEnabled());
                        TreeNode childNode = new TreeNode(new NodeData(destination, null));

                        // Registers the new node under the user's JID so that check changes on any
                        // node for the user reach this one.
                        if (destinationNodesByJid.containsKey(user.getJid())) {
                            List<TreeNode> sameUsers = destinationNodesByJid.get(user.getJid());
                            if (!sameUsers.contains(childNode)) {
                                sameUsers.add(childNode);
                            }
                        } else {
                            List<TreeNode> sameUsers = new ArrayList<>();
                            sameUsers.add(childNode);
                            destinationNodesByJid.put(user.getJid(), sameUsers);
                        }
                        treeView.addNode(parent, childNode);
                    }
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()))
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        progressArea.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * Builds a destination for one user in one organization. It returns null for an unknown or
     * non-public organization and sets the checked flag when checkedDestinations already holds the
     * same JID.
     */
    private DisplayForwardingDestination toDestination(UserInfo userInfo, String belongTo) {

        DisplayForwardingDestination destination = new DisplayForwardingDestination();
        Device organization = organizationsById.get(belongTo);
        // 組織が無いか非公開の場合は除外
        if (organization == null || !organization.isEnabled()) {
            return null;
        }

        destination.setJid(userInfo.getJid());
        destination.setType(TalkType.SUC.getValue());
        destination.setName(userInfo.getName());
        destination.setKana(userInfo.getKana());
        destination.setOrganizationId(belongTo);
        destination.setOrganizationName(organization.getToken());
        destination.setOrganizationPublic(organization.isEnabled());

        // The first entry with a matching JID decides the state; the returned object is new, not
        // the entry from the list.
        for (DisplayForwardingDestination node : checkedDestinations) {

            if (node.getJid().equals(destination.getJid())) {

                destination.setChecked(true);
                return destination;
            }
        }
        destination.setChecked(false);
        return destination;
    }

    /**
     * Orders user nodes by kana, ignoring case; every node must carry a destination with a
     * non-null kana.
     */
    private void sortNodesByKana(List<TreeNode> nodeList) {
        Collections.sort(nodeList, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                NodeData userKey1 = (NodeData) o1.getValue();
                NodeData userKey2 = (NodeData) o2.getValue();

                return userKey1.destination.getKana().toLowerCase()
                        .compareTo(userKey2.destination.getKana().toLowerCase());
            }
        });
    }

    /**
     * Recursively attaches sorted suborganization nodes from organizationChildren, then adds the
     * users for the organization. An organization found in neither map gets no children and stops
     * the recursion.
     */
    private void addNodeChildren(String organization, TreeNode treeNode) {
        if (!organizationChildren.containsKey(organization) && !userNodeMap.containsKey(organization)) {
            return;
        }

        List<Device> subOrganizations = organizationChildren.get(organization);
        if (CollectionChecks.isNotEmpty(subOrganizations)) {

            sortOrganizations(subOrganizations);
            for (Device suborganization : subOrganizations) {
                NodeData data = new NodeData(null, suborganization);
                TreeNode childNode = new TreeNode(data);
                treeNode.addChild(childNode);
                // Parents are marked expanded as children are added, so the built subtree opens
                // without separate loads.
                treeNode.setExpanded(true);

                // 再帰呼び出し
                addNodeChildren(suborganization.getName(), childNode);
            }
        }
        // Organizations in expandedIds have all their users fetched from the server; the others
        // show only the users the search found in them.
        if (expandedIds.contains(organization)) {

            loadUsersUnderOrg(organization, treeNode);
        } else {
            List<TreeNode> userKeyMapList = userNodeMap.get(organization);
            if (CollectionChecks.isNotEmpty(userKeyMapList)) {
                sortNodesByKana(userKeyMapList);
                for (TreeNode entry : userKeyMapList) {
                    treeNode.addChild(entry);
                    treeNode.setExpanded(true);
                }
            }
        }
    }

    /**
     * Sorts by ascending priority, then by display token ignoring case. Priority 1 "beta" comes
     * before priority 2 "alpha", and at equal priority "Alpha" comes before "beta".
     */
    private static void sortOrganizations(List<Device> organizations) {
        Collections.sort(organizations, (lhs, rhs) -> {

            int c = Integer.compare(lhs.getPriority(), rhs.getPriority());
            if (c == 0) {
                c = lhs.getToken().toLowerCase().compareTo(rhs.getToken().toLowerCase());
            }
            return c;
        });
    }

    /**
     * Fetches the users directly under an organization and adds them to the given node. The node
     * for a JID and organization pair is reused, so that mirroring keeps working for a user who
     * appears under several organizations.
     */
    private void loadUsersUnderOrg(final String organizationId, TreeNode treeNode) {
        getAsyncQueue().submit(() -> getSessionManager().searchUsersRemote(organizationId))
                .addResultListener(userInfoList -> {

                    if (CollectionChecks.isEmpty(userInfoList)) {
                        return;
                    }
                    sortContacts(userInfoList);
                    for (UserInfo user : userInfoList) {
                        DisplayForwardingDestination destination = toDestination(user, organizationId);
                        if (destination == null) {
                            continue;    // 非公開組織は除外
                        }
                        TreeNode targetNode;
                        if (destinationNodesByJid.containsKey(user.getJid())) {
                            // 同一ログインを含め同一IDを対象から除外したい場合はここでcontinue
                            List<TreeNode> sameUsers = destinationNodesByJid.get(user.getJid());
                            ArgumentValidator.checkNotNull(sameUsers, "sameUsers");
                            // A new node is needed only when none of this JID's nodes belongs to
                            // organizationId.
                            targetNode = null;
                            for (TreeNode sameUser : sameUsers) {
                                NodeData sameUserNodeData = (NodeData) sameUser.getValue();
                                // 似たIDは登録しないが、同じIDの違うOrgIDはフォワーディング受け取れるように登録する

                                if (sameUserNodeData.destination.getOrganizationId().equals(organizationId)) {
                                    targetNode = sameUser;
                                    break;
                                }
                            }
                            if (targetNode == null) {
                                targetNode = new TreeNode(new NodeData(destination, null));
                                sameUsers.add(targetNode);
                            }
                        } else {
                            targetNode = new TreeNode(new NodeData(destination, null));
                            // Starts the JID's node list with this node; further memberships add
                            // to it later.
                            List<TreeNode> sameUsers = new ArrayList<>(3);
                            sameUsers.add(targetNode);
                            destinationNodesByJid.put(user.getJid(), sameUsers);
                        }
                        treeView.addNode(treeNode, targetNode);
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable e) {
                        // A user-not-found response means the organization has no users, so
                        // nothing is added and nothing is reported.
                        if (e instanceof UserNotFoundHttpException) {
                            // 対象が0人なのでユーザーは登録されない
                            return;
                        }
                        log.debug("Error: getUsersDirectlyUnderTheOrg" + organizationId, e);
                    }
                });
    }

    /**
     * Orders users by kana, ignoring case; each user needs a non-null kana.
     */
    private static void sortContacts(List<UserInfo> userInfoList) {
        Collections.sort(userInfoList, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo o1, UserInfo o2) {

                return o1.getKana().toLowerCase().compareTo(o2.getKana().toLowerCase());
            }
        });
    }

}
