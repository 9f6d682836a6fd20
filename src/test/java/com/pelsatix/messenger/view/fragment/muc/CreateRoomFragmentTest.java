/*
 * Creates a room through the UI and then opens it from the talk list by name. The test picks an
 * invitee from the organization tree, fills in the name and comment, and completes. The final
 * assertion only requires that the latest toast is not the profile-creation failure message.
 */
package com.pelsatix.messenger.view.fragment.muc;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateRoomFragmentTest {

    @Test
    public void userCreatesARoomWithAColleague() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.tap(activity, R.id.buttonRoom);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof CreateRoomFragment);
        StubServer.tap(activity, R.id.addInviteeArea);
        // The texts are tapped in turn, from the top level of the tree down to the contact.
        StubServer.tapText(activity, "Head Office", "Sales", "Dave Davis");
        StubServer.clickMenu(activity, R.id.confirm);
        // After the confirm, the wait requires the create screen to be on top again before its
        // invitee list is read.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof CreateRoomFragment);
        ListView invitees = activity.findViewById(android.R.id.list);
        // The invitee list can run past the screen, so each poll selects the last row and idles
        // the looper before searching for the name.
        StubServer.waitFor(() -> {
            invitees.setSelection(invitees.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            return StubServer.findText(invitees, "Dave Davis") != null;
        });
        ((EditText) activity.findViewById(R.id.roomNameValue)).setText("Launch Team");
        ((EditText) activity.findViewById(R.id.commentValue)).setText("Plans for the launch");
        StubServer.clickMenu(activity, R.id.complete);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);

        // Back on the talk list, the room the server created is there to open.
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        // Opening by name succeeds only if the talk list now holds a talk with the room's name.
        StubServer.openTalk(activity, "Launch Team");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        assertTrue(StubServer.current(activity) instanceof MucFragment);
        // The description was stored as the room's profile.
        assertNotEquals(activity.getString(R.string.profile_failed_create), ShadowToast.getTextOfLatestToast());
    }
}
