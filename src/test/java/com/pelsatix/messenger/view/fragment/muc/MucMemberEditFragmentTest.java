/*
 * Checks membership changes in rooms. One test invites a contact from the organization tree and
 * walks back through the member picker and the member list. The other removes a member from a new
 * room, after which the server's room lists only its creator. pickInvitee opens the invite menu,
 * taps down the tree and confirms, ending on MucInviteFragment. The first test calls it twice: it
 * backs out after the first call and completes after the second.
 */
package com.pelsatix.messenger.view.fragment.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.rest.json.Response.MucUsers;
import com.pelsatix.messenger.rest.service.RoomRestService;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

@RunWith(RobolectricTestRunner.class)
public class MucMemberEditFragmentTest {

    @Test
    public void userInvitesAColleagueFoundInTheOrganizationTree() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        // The first pick is abandoned so the test can check where back leads from the invite
        // screen.
        pickInvitee(activity, "Dave Davis");
        // Back goes through the member picker to the room.
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucMemberEditFragment);
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        assertTrue(StubServer.current(activity) instanceof MucFragment);

        pickInvitee(activity, "Dave Davis");
        // Completing the second pick is what sends the invitation. The room screen must then be
        // resumed again before its menu is used.
        shadowOf(activity).clickMenuItem(R.id.complete);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment && StubServer.current(activity).isResumed());
        shadowOf(activity).clickMenuItem(R.id.mucShowUsers);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucMemberFragment);
        ListView members = ((MucMemberFragment) StubServer.current(activity)).getListView();
        // The member list can run past the screen, so each poll selects the last row, idles the
        // looper and searches for the name.
        StubServer.waitFor(() -> {
            members.setSelection(members.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            return StubServer.findText(members, "Dave Davis") != null;
        });
        assertNotNull(StubServer.findText(members, "Dave Davis"));

        // Back from the members returns to the room, and back from the room to the talk list.
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment && StubServer.current(activity).isResumed());
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }

    @Test
    public void memberRemovedFromARoomIsNoLongerItsMemberOnTheServer() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        StubServer.tap(activity, R.id.buttonRoom);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof CreateRoomFragment);
        StubServer.tap(activity, R.id.addInviteeArea);
        StubServer.tapText(activity, "Head Office", "Sales", "Dave Davis");
        StubServer.clickMenu(activity, R.id.confirm);
        // The wait requires the invitee's name to show on the create screen before the room is
        // completed, so the room is created with that member.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof CreateRoomFragment
                && StubServer.findText(activity.getWindow().getDecorView(), "Dave Davis") != null);
        ((EditText) activity.findViewById(R.id.roomNameValue)).setText("Design Review");
        StubServer.clickMenu(activity, R.id.complete);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        String roomJid = ((MucFragment) StubServer.current(activity)).getRoom().getPath();

        StubServer.clickMenu(activity, R.id.mucShowUsers);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucMemberFragment);
        // The member's row is tapped first, so the mucCancel action that follows applies to that
        // member.
        StubServer.tapText(activity, "Dave Davis");
        StubServer.clickMenu(activity, R.id.mucCancel);
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        StubServer.waitFor(() -> activity.getString(R.string.toast_info_muc_member_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.toast_info_muc_member_deleted), ShadowToast.getTextOfLatestToast());

        List<String> members = new ArrayList<>();
        // The room is read back over REST, and its users must reduce to the creator's JID alone.
        for (MucUsers user : activity.getApiClient().getRestClientAware(RoomRestService.class).getRoom(roomJid, 0).getRoomUsers()) {
            members.add(user.getJid());
        }
        assertEquals(List.of("carol@localhost"), members);
    }

    /**
     * Picks name in the room's invite tree and confirms it: the invite screen shows.
     */
    private static void pickInvitee(MainActivity activity, String name) throws InterruptedException {
        // Each call starts from the room screen, whose menu holds the invite action.
        shadowOf(activity).clickMenuItem(R.id.mucInvite);
        // Organizations come from the REST server, their members from the XML user look-up.
        StubServer.tapText(activity, "Head Office", "Sales", name);
        // Confirming the tree selection leads to the invite screen, which the wait below requires
        // before returning.
        shadowOf(activity).clickMenuItem(R.id.confirm);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucInviteFragment);
    }
}
