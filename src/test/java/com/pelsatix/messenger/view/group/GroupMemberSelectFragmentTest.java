/*
 * Exercises the group member picker reached from the group "Team". One test selects Dave Davis
 * through the organization tree, confirms and completes, and expects his name on the group's
 * member screen. The other searches for Carol and reads the picker's private nodesByGroupId map by
 * reflection, expecting her found nodes to carry two different organization ids.
 */
package com.pelsatix.messenger.view.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.widget.SearchView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.invite.UserNodeViewFactory;
import com.unnamed.b.atv.model.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class GroupMemberSelectFragmentTest {

    @Test
    public void userAddsAColleagueFromTheOrganizationTreeToHerGroup() throws Exception {
        MainActivity activity = openPicker("alice");
        // The labels are tapped in the order given, down the tree to Dave Davis.
        StubServer.tapText(activity, "Head Office", "Sales", "Dave Davis");
        // Confirm leads to AddMembersFragment, and complete there returns to GroupUserFragment,
        // where the new member is looked for.
        StubServer.clickMenu(activity, R.id.confirm);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof AddMembersFragment);
        StubServer.clickMenu(activity, R.id.complete);

        StubServer.waitFor(() -> StubServer.current(activity) instanceof GroupUserFragment);
        StubServer.waitFor(() -> StubServer.findText(activity.getWindow().getDecorView(), "Dave Davis") != null);
        assertNotNull(StubServer.findText(activity.getWindow().getDecorView(), "Dave Davis"));
    }

    @Test
    public void aColleagueInTwoOrganizationsIsFoundOnceUnderEach() throws Exception {
        MainActivity activity = openPicker("tara");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof GroupMemberSelectFragment);
        GroupMemberSelectFragment picker = (GroupMemberSelectFragment) StubServer.current(activity);
        // The query is set only after the tree shows "Head Office", so the search runs against a
        // loaded tree.
        StubServer.waitFor(() -> StubServer.findText(activity.getWindow().getDecorView(), "Head Office") != null);
        activity.<SearchView>findViewById(R.id.searchUsers).setQuery("Carol", true);

        // Carol Chen works in Engineering and in Sales: each found leaf keeps its own organization.
        StubServer.waitFor(() -> carolsOrganizations(picker).size() == 2);
        // Two ids, org-2 and org-3, so Carol's leaves were kept apart and not merged into one.
        assertEquals(new TreeSet<>(Arrays.asList("org-2", "org-3")), carolsOrganizations(picker));
    }

    /** Signs in as the user and opens the member picker of the user's group "Team". */
    private static MainActivity openPicker(String user) throws Exception {
        MainActivity activity = StubServer.signIn(user, user + "-pass1");
        activity.showFragment(GroupListFragment.newInstance());
        StubServer.tapText(activity, "Team");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof GroupUserFragment);
        StubServer.tap(activity, R.id.addButton);
        return activity;
    }

    /**
     * Collects the organization id of every node whose user JID starts with "carol", across all
     * lists in nodesByGroupId. The TreeSet drops duplicates and sorts the ids, so comparing it
     * with the expected set does not depend on map order.
     */
    private static Set<String> carolsOrganizations(GroupMemberSelectFragment picker) {
        Set<String> organizations = new TreeSet<>();
        Map<String, List<TreeNode>> nodes = ReflectionHelpers.getField(picker, "nodesByGroupId");
        for (List<TreeNode> sameUser : nodes.values()) {
            for (TreeNode node : sameUser) {
                UserNodeViewFactory.NodeData data = (UserNodeViewFactory.NodeData) node.getValue();
                if (data.row.user.getJid().startsWith("carol")) {
                    organizations.add(data.row.user.getOrganizationId());
                }
            }
        }
        return organizations;
    }
}
