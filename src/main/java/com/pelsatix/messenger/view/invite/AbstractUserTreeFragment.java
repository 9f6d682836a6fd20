/*
 * Base fragment that shows organizations and their members as an expandable tree, with a user
 * search field in the action bar. After the view is created, a background task syncs the
 * organization list. The tree is then built either as a single root node for the first
 * organization (flat mode) or as one node per listed organization. Tapping an organization node
 * loads its child organizations locally and its members remotely; tapping a member row is passed
 * to the subclass through onNodeClicked. Submitting a query searches users remotely and groups
 * locally, fills childUsersById, resultNodesById and expandedUserIds, and loadSearchNodes then
 * hangs the results under the first-level nodes; emptying the query restores those nodes through
 * rebuildTree. The search and query handlers depend on rootNode, rootNodes, selectedNode and
 * flatMode, which are set only once the view-creation task has delivered its result.
 */
package com.pelsatix.messenger.view.invite;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.http.HttpTimeOutException;
import com.pelsatix.messenger.http.UserNotFoundHttpException;
import com.pelsatix.messenger.service.UserInfo;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import com.unnamed.b.atv.view.AndroidTreeView;

import com.unnamed.b.atv.model.TreeNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.util.CollectionUtils;

/**
 * Subclasses supply onNodeClicked for member rows; the fragment registers itself as the
 * SearchView's query and close listener in onResume.
 */
public abstract class AbstractUserTreeFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private static final TaggedLogger LOG4 = TaggedLogger.forClass(AbstractUserTreeFragment.class);

    /**
     * Stays null until the view-creation result listener runs, so the query handlers and
     * onSaveInstanceState check it first.
     */
    protected AndroidTreeView treeView;

    /**
     * Invisible root of the tree; every displayed first-level node hangs from it, and the search
     * handlers detach all of its children before adding new results.
     */
    protected TreeNode rootNode;

    // holds the first level nodes
    protected List<TreeNode> rootNodes;

    // holds the current node selected
    protected TreeNode selectedNode;

    /**
     * A new instance is inflated and wired on every onResume, because the action bar's custom view
     * is replaced each time.
     */
    private SearchView searchView;

    /**
     * Organization list loaded in the background; element 0 becomes rootUser, and searchUsers uses
     * contains() on this list to decide whether to load a found group's own child organizations.
     */
    protected List<Device> users;

    /**
     * Keyed by device name and filled from getOrganizations; linkHierarchy uses it to walk parent
     * names, and toSearchItem uses it to reject unknown or disabled organizations.
     */
    protected HashMap<String, Device> usersById = new HashMap<>();

    /**
     * Keyed by user jid, it lists every node made for that user, one per organization;
     * loadGroupResults reuses a node whose organization id matches instead of creating a
     * duplicate. searchUsers replaces the map on each search.
     */
    protected HashMap<String, List<TreeNode>> nodesByGroupId = new HashMap<>();

    /**
     * A node whose data has a row is a member leaf and goes to the subclass; any other node is an
     * organization and is expanded on demand.
     */
    protected TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            UserNodeViewFactory.NodeData nodeData = (UserNodeViewFactory.NodeData) value;
            if (nodeData.row != null) {
                onNodeClicked(node);
            } else {
                expandNode(node);
            }
        }
    };

    /**
     * First element of users, read before any sorting; in flat mode it is the only first-level
     * node.
     */
    protected Device rootUser;

    /**
     * Progress area inside the inflated layout; it is shown while searching or loading children
     * and hidden when those tasks finish.
     */
    protected View progressArea;

    protected View rootView;

    /**
     * Receives the tree view's own view in onViewCreated and is emptied in onDestroyView.
     */
    private ViewGroup treeContainer;

    /**
     * Read from the private-organization display setting on the background thread. It decides
     * between one shared root node (selectedNode) and one node per organization (rootNodes).
     */
    private boolean flatMode;

    // holds the first level of organizations
    protected LinkedHashSet<Device> topLevelUsers;

    // holds all children of every node
    private HashMap<String, List<Device>> childUsersById;

    // holds all results from searchUsers request
    private HashMap<String, List<TreeNode>> resultNodesById;

    // all the user organization ids
    private List<String> userIds;

    // all the user organization ids that will be expanded
    private List<String> expandedUserIds;

    /**
     * The home button is shown, and onOptionsItemSelected pops the back stack when it is pressed.
     */
    @Override
    protected boolean isHomeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    /**
     * Ends a search that found nothing: hides the progress area and shows a centered toast.
     */
    private void showNoResultMessage() {
        // hide the progress bar
        progressArea.setVisibility(View.GONE);

        Toast toast = ToastUtils.createToast(getActivity(), R.string.toast_info_no_search_result);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The background callable only builds subtrees in memory from the search maps; nodes are
     * attached to the visible tree in the result listener, on the main thread.
     */
    private void loadSearchNodes() {
        getAsyncQueue().submit(new Callable<List<TreeNode>>() {
            @Override
            public List<TreeNode> call() throws Exception {
                // hold the root nodes containing children (search results)
                List<TreeNode> rootNodeList = new ArrayList<>();

                // In flat mode every result hangs under the single root node, looked up by
                // rootUser's name.
                if (flatMode) {
                    // add all children
                    addLocalChildren(rootUser.getName(), selectedNode);
                    // add node having children (results)
                    rootNodeList.add(selectedNode);
                } else {
                    // add all children for every root node
                    for (TreeNode node : rootNodes) {
                        Device organization = ((UserNodeViewFactory.NodeData) node.getValue()).organization;
                        // Only roots whose organization linkHierarchy marked as top-level receive
                        // results and are reattached; the rest stay detached, because
                        // onQueryTextChange and searchUsers removed every root child.
                        if (topLevelUsers.contains(organization)) {
                            addLocalChildren(organization.getName(), node);
                            // add node having children (results)
                            rootNodeList.add(node);
                        }
                    }
                }
                return rootNodeList;
            }
        }).addResultListener(new ResultListener<List<TreeNode>>() {
            @Override
            public void onResult(List<TreeNode> rootNodeList) {
                // In flat mode the list holds exactly the one selectedNode added in call().
                if (flatMode) {
                    treeView.addNode(rootNode, rootNodeList.get(0));
                    // addLocalChildren marked parents as expanded, and expandLevel(1) opens the
                    // first-level nodes so the matches are visible right away.
                    treeView.expandLevel(1);
                } else {
                    // add found group nodes to the root
                    for (TreeNode node : rootNodeList) {
                        treeView.addNode(rootNode, node);
                    }
                    treeView.expandLevel(1);
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                progressArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called when the query becomes empty, after onQueryTextChange has detached every root child.
     * It strips search results from the first-level nodes and reattaches them collapsed.
     */
    private void rebuildTree() {
        if (flatMode) {
            List<TreeNode> nodes;
            // remove all children of selected node if it's not expanded(only once)
            if (!selectedNode.isLeaf()) {
                nodes = selectedNode.getChildren();
                // Removes index 0 as many times as there are children, relying on removeNode
                // shrinking the live child list; for 3 children, get(0) is removed three times and
                // the list ends empty.
                for (int i = nodes.size(); i > 0; i--) {
                    treeView.removeNode(nodes.get(0));
                }
            }
            // add selected node to root
            treeView.addNode(rootNode, selectedNode);
        } else {
            for (TreeNode node : rootNodes) {
                if (node.isLeaf()) {
                    continue;
                }
                List<TreeNode> nodes = node.getChildren();
                // remove all children of goodHits nodes
                for (int i = nodes.size(); i > 0; i--) {
                    treeView.removeNode(nodes.get(0));
                }
                // clear all goodHits users
                topLevelUsers.clear();
            }
            // add good hit node to root
            for (TreeNode node : rootNodes) {
                // Every original first-level node is reattached, including leaves that carried no
                // results.
                treeView.addNode(rootNode, node);
            }
        }
        treeView.collapseAll();
    }

    /**
     * Adds the child organizations of a known organization to childUsersById, merging without
     * duplicates into any existing list. Names missing from usersById, or organizations with no
     * children, leave the map unchanged.
     */
    private void addChildUsers(String deviceName) {
        if (usersById.get(deviceName) == null) {
            return;
        }
        List<Device> children = getOrganizationService().listOrganizations(deviceName);

        if (CollectionChecks.isEmpty(children)) {
            return;
        }
        if (childUsersById.containsKey(deviceName)) {
            List<Device> mergeChildren = childUsersById.get(deviceName);
            for (Device child : children) {
                if (!mergeChildren.contains(child)) {
                    mergeChildren.add(child);
                }
            }
        } else {
            childUsersById.put(deviceName, children);
        }
    }

    /**
     * Leaves this screen by popping the activity's fragment back stack.
     */
    protected void showForcePasswordCreate() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every menu item, so only the home button reaches onOptionsItemSelected.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_treeview, container, false);
        progressArea = rootView.findViewById(R.id.searchProgressBarArea);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // treeContainer is set in onViewCreated, so this relies on onViewCreated having run first.
        treeContainer.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Every item is reported as handled, but only home has an effect.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear the query
        searchView.setQuery(null, false);

        // In flat mode the old root, with any search results under it, is dropped and replaced by
        // a fresh empty node for rootUser, so the tree comes back clean.
        if (flatMode && treeView != null && selectedNode != null) {
            // remove all children from selected node
            treeView.removeNode(selectedNode);

            // create a new selected node
            selectedNode = new TreeNode(new UserNodeViewFactory.NodeData(null, rootUser));

            // reattach additional node
            treeView.addNode(rootNode, selectedNode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // configure action bar
        @SuppressLint("InflateParams") View customSearchView = LayoutInflater.from(getActivity())
                .inflate(R.layout.custom_action_bar_search_usres, null);

        ActionBar actionBar = getActionBar();
        // The mask limits the change to DISPLAY_SHOW_CUSTOM; other display flags keep their
        // current values.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customSearchView);

        searchView = customSearchView.findViewById(R.id.searchUsers);
        searchView.setOnQueryTextListener(this);
        // show the SearchView iconified
        searchView.setIconified(true);
        searchView.setOnCloseListener(this);
        // Clearing the field whenever it gains focus makes each new search start from empty text.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // erase query if the SearchView has focus otherwise the query remains
                if (hasFocus) {
                    searchView.setQuery("", false);
                }
            }
        });

        // change query hint
        customizeSearchView(searchView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save state
        if (treeView != null) {
            // The expansion state is stored under "tState" and reapplied in onViewCreated once the
            // tree has been rebuilt.
            String state = treeView.getSaveState();
            outState.putString("tState", state);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView carry out its default close behavior.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        treeContainer = view.findViewById(R.id.container);

        showLoadingDialog();

        // generate the first level nodes
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getOrganizationService().syncOrganization();
                List<Device> devices = getOrganizationService().getOrganizations();
                for (Device device : devices) {
                    usersById.put(device.getName(), device);
                }

                flatMode = getSettingService().isPrivateOrganizationDisplayEnabled();

                // get all first level of organizations
                users = getOrganizationService().getAllOrganizations();
                rootUser = users.get(0);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void aVoid) {

                // create nodes
                rootNode = TreeNode.root();

                if (flatMode) {
                    selectedNode = new TreeNode(new UserNodeViewFactory.NodeData(null, rootUser));
                    rootNode.addChild(selectedNode);
                } else {
                    // sort devices by order of display if necessary
                    sortUsersByOrder(users);

                    // create first level nodes
                    rootNodes = new ArrayList<>();
                    topLevelUsers = new LinkedHashSet<>();

                    for (Device user : users) {
                        // selectedNode ends up as the last first-level node; in this mode it
                        // serves only as the non-null check in onQueryTextChange.
                        selectedNode = new TreeNode(new UserNodeViewFactory.NodeData(null, user));
                        rootNodes.add(selectedNode);
                        rootNode.addChild(selectedNode);
                    }
                }

                // create the TreeView
                treeView = new AndroidTreeView(getActivity(), null);
                treeView.setRoot(rootNode);
                treeView.setDefaultAnimation(false);
                // Every node is drawn by UserNodeViewFactory, which expects NodeData values, as
                // every cast in this class does.
                treeView.setDefaultViewHolder(UserNodeViewFactory.class);
                treeView.setDefaultNodeClickListener(nodeClickListener);
                treeView.setDefaultNodeLongClickListener(nodeLongClickListener);
                treeView.setSelectionModeEnabled(true);
                treeContainer.addView(treeView.getView());

                // restore state if it exists
                if (savedInstanceState != null) {
                    String state = savedInstanceState.getString("tState");
                    if (!TextUtils.isEmpty(state)) {
                        treeView.restoreState(state);
                    }
                }

            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable e) {
                // If the organizations or the tree cannot be prepared, the user sees a generic
                // error and the screen is popped.
                ToastUtils.showError(getMainActivity(), R.string.toast_error_unknown);
                LOG4.error("Cannot create TreeView.", e);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                // Runs whether loading succeeded or failed.
                hideMainMenu();
            }
        });
    }

    /**
     * For each device, walks up its label chain (the label holds the parent's name), recording
     * each child under its parent in childUsersById. The walk stops at the first parent already in
     * the map, because everything above it is already linked. Example on an empty map, with C
     * labeled B, B labeled A and A unlabeled: B gets [C], A gets [B], and A joins topLevelUsers in
     * non-flat mode. A later D labeled B is simply added to B's list.
     */
    private void linkHierarchy(List<Device> users) {
        for (Device child : users) {
            // note: there can be only one parent per node
            String parentName = child.getLabel();
            // the child is level one
            if (parentName == null && !flatMode) {
                // An unlabeled device is top-level; it gets an empty child list so that
                // addLocalChildren does not return early for it.
                topLevelUsers.add(child);
                if (!childUsersById.containsKey(child.getName())) {
                    childUsersById.put(child.getName(), new ArrayList<Device>());
                }
            }
            // all parents (grandparents)
            while (parentName != null) {
                if (childUsersById.containsKey(parentName)) {
                    List<Device> childrenList = childUsersById.get(parentName);
                    ArgumentValidator.checkNotNull(childrenList, "childrenList");
                    // add the child to the existing list if necessary
                    if (!childrenList.contains(child)) {
                        childrenList.add(child);
                    }
                    break;
                }
                // create a new children list
                List<Device> childrenList = new ArrayList<>();
                childrenList.add(child);
                childUsersById.put(parentName, childrenList);

                // The parent must be present in usersById so that the walk can continue from its
                // label.
                child = usersById.get(parentName);
                ArgumentValidator.checkNotNull(child, "child");
                // get next parent
                parentName = child.getLabel();
                // topLevelUsers is null in flat mode, so every access to it is guarded by
                // !flatMode.
                if (!flatMode && parentName == null) {
                    topLevelUsers.add(child);
                }
            }
        }
    }

    // called when the query text changes
    @Override
    public boolean onQueryTextChange(String query) {
        // view or node can be null before the tree is created
        if (treeView == null || selectedNode == null) {
            // Returning false before the tree exists leaves the text change to the SearchView's
            // default handling.
            return false;
        }
        // remove all children on every query change
        List<TreeNode> nodes = rootNode.getChildren();
        // Any non-empty query leaves the tree empty until submitted results arrive; an empty query
        // restores the first-level nodes.
        for (int i = nodes.size(); i > 0; i--) {
            treeView.removeNode(nodes.get(0));
        }
        // if the query is empty, add nodes back to the root
        if (StringUtils.isEmpty(query)) {
            rebuildTree();
        }
        return true;
    }

    // called when the query is submitted
    @Override
    public boolean onQueryTextSubmit(String query) {
        // request focus to hide the soft keyboard
        rootView.requestFocus();
        // search users by query
        searchUsers(query);
        return true;
    }

    /**
     * Called only for member rows, that is, nodes whose NodeData has a non-null row.
     */
    protected abstract void onNodeClicked(TreeNode node);

    /**
     * Empty keywords are ignored. The remote user search runs in the background; in the
     * main-thread result listener, the old results are removed, groups are matched locally by
     * name, and the search maps are rebuilt before loadSearchNodes shows them.
     */
    protected void searchUsers(final String keyword) {
        if (StringUtils.isEmpty(keyword)) {
            return;
        }

        // hide the soft keyboard
        KeyboardUtils.hideKeyboard(getActivity());

        // display progressBar
        progressArea.setVisibility(View.VISIBLE);

        Callable<List<UserInfo>> callable = new Callable<List<UserInfo>>() {
            @Override
            public List<UserInfo> call() throws Exception {
                List<UserInfo> foundUsers;
                try {
                    // search the friends by keyword
                    foundUsers = getSessionManager().searchUsers(keyword);
                } catch (Exception e) {
                    // Network loss and HTTP time-outs both become NetworkDisconnectedException, so
                    // the failure handler shows the network message. A not-found reply means no
                    // users (null), which still lets the group matches show.
                    if (e instanceof NetworkDisconnectedException) {
                        LOG4.debug("NETWORK DISCONNECTED");
                        throw new NetworkDisconnectedException(e);
                    } else if (e instanceof HttpTimeOutException) {
                        LOG4.debug("SERVER DISCONNECTED");
                        throw new NetworkDisconnectedException(e);
                    } else if (e instanceof UserNotFoundHttpException) {
                        LOG4.debug("NO USER");
                        foundUsers = null;
                    } else {
                        LOG4.debug("UNKNOWN ERROR");
                        throw e;
                    }
                }
                return foundUsers;
            }
        };

        getAsyncQueue().submit(callable).addResultListener(new ResultListener<List<UserInfo>>() {
            @Override
            public void onResult(List<UserInfo> foundUsers) {
                // Detaches every root child, like onQueryTextChange, using the same repeated
                // remove-at-index-0 loop.
                List<TreeNode> nodes = rootNode.getChildren();
                // remove all children of root
                for (int i = nodes.size(); i > 0; i--) {
                    treeView.removeNode(nodes.get(0));
                }
                // Removes the previous search's result children from each first-level node; in
                // flat mode, from the single selectedNode instead.
                if (!flatMode) {
                    // remove all children  of parent nodes (only once)
                    for (TreeNode node : rootNodes) {
                        List<TreeNode> nodes1 = node.getChildren();
                        // remove all children of goodHits nodes
                        if (CollectionUtils.isEmpty(nodes1)) {
                            continue;
                        }
                        for (int i = nodes1.size(); i > 0; i--) {
                            treeView.removeNode(nodes1.get(0));
                        }
                        // clear all goodHits users
                        topLevelUsers.clear();
                    }
                } else if (!selectedNode.isLeaf()) {
                    // remove all children of the selected node
                    List<TreeNode> nodes1 = selectedNode.getChildren();
                    for (int i = nodes1.size(); i > 0; i--) {
                        treeView.removeNode(nodes1.get(0));
                    }
                }

                // search Group by keyword
                List<Device> foundGroups = getOrganizationService().getOrganizationsByName(keyword);

                // check the results
                if (CollectionChecks.isEmpty(foundUsers) && CollectionChecks.isEmpty(foundGroups)) {
                    showNoResultMessage();
                    return;
                }

                // create Hashmaps to hold all the devices id found
                childUsersById = new LinkedHashMap<>();
                // create a hashmap to hold all the results
                resultNodesById = new HashMap<>();
                nodesByGroupId = new HashMap<>();

                userIds = new ArrayList<>();
                expandedUserIds = new ArrayList<>();

                // process the group found
                if (CollectionChecks.isNotEmpty(foundGroups)) {

                    // order the node list by their actual hierarchy
                    linkHierarchy(foundGroups);

                    // initialize the user.organizationIds list
                    for (Device child : foundGroups) {
                        userIds.add(child.getName());
                    }

                    // If a found group's parent was also found, the parent's children are loaded
                    // and the parent's members are fetched remotely. Otherwise the group's own
                    // children are loaded, but only when it is in users. Example: for found A and
                    // B with B labeled A, B marks A as expanded, and A marks itself again if users
                    // contains it.
                    for (Device child : foundGroups) {
                        // the child id is a parent id
                        if (userIds.contains(child.getName()) && userIds.contains(child.getLabel())) {
                            // second level children
                            addChildUsers(child.getLabel());
                            expandedUserIds.add(child.getLabel());
                        } else {
                            // second level children
                            if (users.contains(child)) {
                                addChildUsers(child.getName());
                                expandedUserIds.add(child.getName());
                            }
                            // first level children are added by default
                        }
                    }
                }

                // process and sort the users list found
                if (CollectionChecks.isNotEmpty(foundUsers)) {
                    // loop on the foundUsers list
                    for (UserInfo user : foundUsers) {
                        List<String> organizationIds = user.getOrganizationIds();
                        if (CollectionChecks.isEmpty(organizationIds)) {
                            continue;
                        }
                        // loop on the userOrganizationIds list
                        for (String deviceName : organizationIds) {
                            // A null item means the user is the login user, or the organization is
                            // unknown or disabled, so no node is made.
                            SelectableUser child = toSearchItem(user, deviceName);
                            if (child == null) {
                                continue;
                            }
                            Device organization = usersById.get(deviceName);
                            // skip unknown organizations
                            if (organization == null) {
                                continue;
                            }
                            // intermediate leaves
                            if (userIds.contains(deviceName)) {
                                // if the organization is already added we add the other leaves as children
                                addChildUsers(deviceName);
                                expandedUserIds.add(deviceName);
                            } else {
                                // first level not identifiable
                                List<Device> p = new ArrayList<>();
                                p.add(organization);
                                // Links the member's organization into childUsersById, so that
                                // addLocalChildren can reach it from a top-level node.
                                linkHierarchy(p);
                                // leaves are always first level
                                TreeNode user_ = new TreeNode(new UserNodeViewFactory.NodeData(child, null));
                                // Records the node under the user's jid, so that loadGroupResults
                                // can reuse it rather than add a second node for the same user and
                                // organization.
                                if (nodesByGroupId.containsKey(user.getJid())) {
                                    nodesByGroupId.get(user.getJid()).add(user_);
                                } else {
                                    // create a new users list by user id
                                    List<TreeNode> sameUsers = new ArrayList<TreeNode>(3);
                                    sameUsers.add(user_);
                                    nodesByGroupId.put(user.getJid(), sameUsers);
                                }
                                // just add it to results
                                if (resultNodesById.containsKey(deviceName)) {
                                    // add the result if the organization exists
                                    resultNodesById.get(deviceName).add(user_);
                                } else {
                                    // create a unique level not identifiable
                                    List<TreeNode> nodesList = new ArrayList<>();
                                    nodesList.add(user_);
                                    resultNodesById.put(deviceName, nodesList);
                                }
                            }
                        }
                    }
                }

                // check if there are some results-groups (leaves)
                if (CollectionChecks.isEmpty(foundGroups) && resultNodesById.size() == 0) {
                    showNoResultMessage();
                    return;
                }
                // load the results into the nodes
                loadSearchNodes();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                LOG4.error("Fail to search Users.", throwable);
                progressArea.setVisibility(View.GONE);
                if (throwable instanceof NetworkDisconnectedException) {
                    ToastUtils.showError(getActivity(), R.string.network_state_network_disconnected);
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                }
            }
        });
    }

    /**
     * Loads children only the first time: a collapsed node that already has children (for example
     * from search results) is not reloaded.
     */
    private void expandNode(final TreeNode node) {
        if (!node.isExpanded()) {
            if (node.size() == 0) {
                // shows the progress bar
                progressArea.setVisibility(View.VISIBLE);
                loadRemoteChildren(node);
            }
        }
    }

    // get the users by group Id
    private void loadGroupResults(final String deviceName, final TreeNode parent) {
        getAsyncQueue().submit(new Callable<List<UserInfo>>() {
            @Override
            public List<UserInfo> call() throws Exception {
                List<UserInfo> userInfoList = getSessionManager().searchUsersRemote(deviceName);
                return userInfoList;
            }
        }).addResultListener(new ResultListener<List<UserInfo>>() {
            @Override
            public void onResult(List<UserInfo> value) {
                List<UserInfo> users = value;
                if (CollectionChecks.isEmpty(users)) {
                    return;
                }
                TreeNode user_ = null;
                // sort users by name
                sortUsersByName(users);

                for (UserInfo user : users) {
                    SelectableUser child = toSearchItem(user, deviceName);
                    if (child == null) {
                        // the loginUser returns null
                        continue;
                    }
                    if (nodesByGroupId.containsKey(user.getJid())) {
                        List<TreeNode> sameUsers = nodesByGroupId.get(user.getJid());
                        ArgumentValidator.checkNotNull(sameUsers, "sameUsers");
                        user_ = null;
                        for (TreeNode node : sameUsers) {
                            // The organization id compared here was set on the copied UserInfo by
                            // toSearchItem, so it identifies which organization the node was made
                            // for.
                            if (((UserNodeViewFactory.NodeData) node.getValue()).row.user.getOrganizationId().equals(deviceName)) {
                                user_ = node;
                                break;
                            }
                        }
                        if (user_ == null) {
                            user_ = new TreeNode(new UserNodeViewFactory.NodeData(child, null));
                            sameUsers.add(user_);
                        }
                    } else {
                        // create a new users list by user id
                        user_ = new TreeNode(new UserNodeViewFactory.NodeData(child, null));
                        // add it to the node
                        List<TreeNode> sameUsers = new ArrayList<TreeNode>(3);
                        sameUsers.add(user_);
                        nodesByGroupId.put(user.getJid(), sameUsers);
                    }
                    treeView.addNode(parent, user_);
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                if (!(throwable instanceof UserNotFoundHttpException)) {
                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                }
            }
        });
    }

    // sorts only a list of nodes by name
    protected static void sortNodesByName(List<TreeNode> nodes) {
        // Sorts in place by lowercased kana. Every node must be a member row with a non-null row
        // and kana, as the search result leaves are.
        Collections.sort(nodes, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode u1, TreeNode u2) {
                return ((UserNodeViewFactory.NodeData) u1.getValue()).row.user.getKana().toLowerCase()
                        .compareTo(((UserNodeViewFactory.NodeData) u2.getValue()).row.user.getKana().toLowerCase());
            }
        });
    }

    // sorts the users list by name
    protected static void sortUsersByName(List<UserInfo> users) {
        // Sorts in place, case-insensitively, by kana using the default locale; every user needs a
        // non-null kana.
        Collections.sort(users, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo u1, UserInfo u2) {
                return u1.getKana().toLowerCase().compareTo(u2.getKana().toLowerCase());
            }
        });
    }

    // get members and child organizations
    protected void loadRemoteChildren(final TreeNode node) {
        // hides the keyboard
        KeyboardUtils.hideKeyboard(getActivity());

        // holds the organization of the node
        final Device device = ((UserNodeViewFactory.NodeData) node.getValue()).organization;

        // load local children (organization nodes)
        List<Device> organizationChildren = getOrganizationService().listOrganizations(device.getName());
        if (CollectionChecks.isNotEmpty(organizationChildren)) {

            // sort children by order
            sortUsersByOrder(organizationChildren);

            // add local children as node (groups)
            for (Device child : organizationChildren) {
                TreeNode node_ = new TreeNode(new UserNodeViewFactory.NodeData(null, child));
                // Organization nodes cannot be selected while the tree is in selection mode; only
                // member rows can.
                node_.setSelectable(false);
                node.addChild(node_);
            }
        }

        // load lastly the remote members
        Callable<List<UserInfo>> callable = new Callable<List<UserInfo>>() {
            @Override
            public List<UserInfo> call() throws UserNotFoundHttpException {

                List<UserInfo> userList;

                try {
                    // load all the users by organizationId
                    userList = getSessionManager().searchUsersRemote(device.getName());
                } catch (UserNotFoundHttpException e) {
                    // no users found, return an empty list
                    userList = Collections.emptyList();
                }

                return userList;
            }
        };

        getAsyncQueue().submit(callable).addResultListener(new ResultListener<List<UserInfo>>() {
            @Override
            public void onResult(List<UserInfo> value) {

                List<UserInfo> remoteMembers = value;

                // add the remote members to the local children (members)
                if (CollectionChecks.isNotEmpty(remoteMembers)) {

                    sortUsersByName(remoteMembers);

                    for (UserInfo member : remoteMembers) {
                        // do not add myself to the list
                        if (member.getJid().equals(getLoginId())) {
                            continue;
                        }
                        SelectableUser child = toUserItem(member);
                        if (child == null) {
                            continue;
                        }
                        // add each member like a leaf
                        TreeNode node_ = new TreeNode(new UserNodeViewFactory.NodeData(child, null));
                        treeView.addNode(node, node_);
                    }
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Runs on success and on failure alike, so the progress shown by expandNode is
                // always hidden.
                progressArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Recursively builds, off the visible tree, the subtree of search results under parent. It
     * returns at once when the name is in neither search map. It adds child organizations as group
     * nodes and recurses into each, then either queues a remote member fetch or attaches the
     * leaves found by the search.
     */
    private void addLocalChildren(String deviceName, TreeNode parent) {
        if (!childUsersById.containsKey(deviceName) && !resultNodesById.containsKey(deviceName)) {
            return;
        }
        // get the node root ( the 1st level)
        List<Device> children = childUsersById.get(deviceName);

        if (CollectionChecks.isNotEmpty(children)) {
            // sort users by order
            sortUsersByOrder(children);
            // add each member like a group
            for (Device child : children) {
                TreeNode node_ = new TreeNode(new UserNodeViewFactory.NodeData(null, child));
                // initializes the parent node with the list of children
                parent.addChild(node_);
                // Marks the parent expanded, so that expandLevel in loadSearchNodes shows the
                // results without a tap.
                parent.setExpanded(true);
                // build second level
                addLocalChildren(child.getName(), node_);
            }
        }

        if (expandedUserIds.contains(deviceName)) {
            // An expanded organization gets its full member list from the server, added to parent
            // once the fetch returns.
            loadGroupResults(deviceName, parent);
        } else {
            // add nodes having children (groups or leaves)
            List<TreeNode> nodes = resultNodesById.get(deviceName);
            if (CollectionChecks.isNotEmpty(nodes)) {
                // sort nodes by name
                sortNodesByName(nodes);
                // add each member like group or user
                for (TreeNode node : nodes) {
                    parent.addChild(node);
                    parent.setExpanded(true);
                }
            }
        }
    }

    /**
     * Marks a member as locked when the organization service reports having that member's
     * organization; the item is never null.
     */
    protected SelectableUser toUserItem(UserInfo userInfo) {
        SelectableUser item = new SelectableUser();
        item.user = userInfo;
        item.locked = getOrganizationService().hasOrganization(userInfo.getOrganizationId());
        return item;
    }

    /**
     * Returns null for the login user and for an organization that is unknown or disabled.
     * Otherwise it writes that organization's id and token into a copy of the given UserInfo, so
     * each organization's item keeps its own; search items are always locked.
     */
    protected SelectableUser toSearchItem(UserInfo userInfo, String organizationId) {
        SelectableUser item = new SelectableUser();
        // do not return myself
        if (userInfo.getJid().equals(getLoginId())) {
            return null;
        }
        Device device = usersById.get(organizationId);
        if (device == null || !device.isEnabled()) {
            return null;
        }
        userInfo = UserInfo.copyOf(userInfo);
        userInfo.setOrganizationId(organizationId);
        userInfo.setOrganizationShortName(device.getToken());
        item.user = userInfo;
        item.locked = true;
        return item;
    }

    /**
     * Sorts in place by ascending priority, then by case-insensitive token. Example: (2,"b"),
     * (1,"b"), (1,"a") sorts to (1,"a"), (1,"b"), (2,"b").
     */
    protected static void sortUsersByOrder(List<Device> users) {
        Collections.sort(users, new Comparator<Device>() {
            @Override
            public int compare(Device u1, Device u2) {
                int result = Integer.compare(u1.getPriority(), u2.getPriority());
                if (result == 0) {
                    result = u1.getToken().toLowerCase().compareTo(u2.getToken().toLowerCase());
                }
                return result;
            }
        });
    }

    // change the appearance of the SearchView
    private void customizeSearchView(SearchView searchView) {

        // The same search_src_text view is looked up twice, once to receive the reflective setHint
        // call and once typed as AutoCompleteTextView.
        final View searchPlate = searchView.findViewById(R.id.search_src_text);

        // Any failure is logged and the remaining steps are skipped; steps that already ran stay
        // applied.
        try {
            AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);

            // change TextView color
            searchTextView.setTextColor(getActivity().getColor(R.color.white));
            searchTextView.setHintTextColor(getActivity().getColor(R.color.whitesmoke));
            // limit the number of characters in the search bar
            searchTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

            // remove the cursor
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchTextView, 0);

            // change text of hint
            Class<?> cls = Class.forName("android.widget.SearchView$SearchAutoComplete");
            // The hint is prefixed with three spaces before the localized text.
            SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
            stopHint.append(getString(R.string.hint_search_user_keyword));
            cls.getMethod("setHint", CharSequence.class).invoke(searchPlate, stopHint);
        } catch (Exception e) {
            LOG4.error("Failed to customize SearchView", e);
        }
    }

    //listener used to handle the long click  on a user node
    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {
            UserNodeViewFactory.NodeData data = (UserNodeViewFactory.NodeData) value;
            if (data.row != null) {
                // avoid to click on the node while offline
                if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                    return true;
                }
                String userjid = data.row.user.getJid();
                String userName = data.row.user.getName();

                // show profileView
                View profileView = createProfileView(userjid, userName);

                progressDialog = new AlertDialog.Builder(getActivity())
                        .setView(profileView)
                        .show();

                progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                return false;
            }
            return true;
        }
    };
}
