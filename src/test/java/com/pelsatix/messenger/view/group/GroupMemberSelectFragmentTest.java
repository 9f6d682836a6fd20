package com.pelsatix.messenger.view.group;

import static org.junit.Assert.assertNotNull;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupMemberSelectFragmentTest {

    @Test
    public void userAddsAColleagueFromTheOrganizationTreeToHerGroup() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        activity.showFragment(GroupListFragment.newInstance());
        StubServer.tapText(activity, "Team");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof GroupUserFragment);
        StubServer.tap(activity, R.id.addButton);
        StubServer.tapText(activity, "Head Office", "Sales", "Dave Davis");
        StubServer.clickMenu(activity, R.id.confirm);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof AddMembersFragment);
        StubServer.clickMenu(activity, R.id.complete);

        StubServer.waitFor(() -> StubServer.current(activity) instanceof GroupUserFragment);
        StubServer.waitFor(() -> StubServer.findText(activity.getWindow().getDecorView(), "Dave Davis") != null);
        assertNotNull(StubServer.findText(activity.getWindow().getDecorView(), "Dave Davis"));
    }
}
