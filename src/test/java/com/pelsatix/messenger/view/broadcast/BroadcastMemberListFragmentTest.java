/*
 * Adds a member to a broadcast subject through the organization tree, then checks the member list.
 * The owner opens the subject list and enters the subject. She opens its recipients, picks one
 * person from the tree, confirms, completes the add screen and returns to the broadcast. Reopening
 * the recipients must then show the new name, loaded again from the server.
 */
package com.pelsatix.messenger.view.broadcast;

import static org.junit.Assert.assertNotNull;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastMemberListFragmentTest {

    @Test
    public void ownerAddsAColleagueFromTheOrganizationTree() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        // The subject list is shown directly rather than reached through the drawer.
        activity.showFragment(SubjectListFragment.newInstance());
        StubServer.tapText(activity, "Weekly report");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof BroadcastFragment);
        StubServer.clickMenu(activity, R.id.subjectShowUsers);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SubjectUserFragment);
        StubServer.tap(activity, R.id.addButton);
        // The labels go in order from the top of the tree down to the person being added.
        StubServer.tapText(activity, "Head Office", "Sales", "Dave Davis");
        StubServer.clickMenu(activity, R.id.confirm);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof BroadcastAddUserFragment);
        // Completing the add screen is what sends the change, and the test waits for the return to
        // the broadcast before checking.
        StubServer.clickMenu(activity, R.id.complete);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof BroadcastFragment);

        // The recipients screen reloads the members from the server.
        StubServer.clickMenu(activity, R.id.subjectShowUsers);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SubjectUserFragment);
        // The list fills only after the reload returns, so the name is polled for before the final
        // assert.
        StubServer.waitFor(() -> StubServer.findText(activity.getWindow().getDecorView(), "Dave Davis") != null);
        assertNotNull(StubServer.findText(activity.getWindow().getDecorView(), "Dave Davis"));
    }
}
