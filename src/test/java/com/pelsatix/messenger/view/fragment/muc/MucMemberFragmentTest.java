/*
 * Checks, under Robolectric, that pressing back on a group room's member list returns to the room
 * fragment. The test signs in through StubServer, opens a named room, and opens the member list
 * from the room's menu. It then waits until the list has drawn more than one row before pressing
 * back. That way the back press acts on a resumed, populated list and not on one that is still
 * loading.
 */
package com.pelsatix.messenger.view.fragment.muc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MucMemberFragmentTest {

    @Test
    public void backFromTheMembersListReturnsToTheRoom() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment && StubServer.current(activity).isResumed());
        StubServer.clickMenu(activity, R.id.mucShowUsers);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucMemberFragment && StubServer.current(activity).isResumed());
        ListView members = ((MucMemberFragment) StubServer.current(activity)).getListView();
        StubServer.waitFor(() -> members.getChildCount() > 1);

        // The list slides out over its rows as the screen goes.
        activity.onBackPressed();
        // Idling the main looper for two simulated seconds lets the exit animation and the
        // fragment transaction finish. The resumed check that follows then looks at the room and
        // not at a transition still in the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment && StubServer.current(activity).isResumed());
        assertTrue(StubServer.current(activity) instanceof MucFragment);
    }
}
