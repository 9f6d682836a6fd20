/*
 * Exercises the room screen against the stub server. The cases are a sent message being accepted,
 * a message from another connection showing under its sender's name, the room profile opened from
 * the title, a deletion confirmed through RoomRestService, translation of a room message, and the
 * toolbar title. senderName reads the name from a message's row, and profileTitle reads the title
 * from the latest dialog.
 */
package com.pelsatix.messenger.view.fragment.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.service.RoomRestService;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.smack.iq.AuthTokenIq;
import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MucFragmentTest {

    @Test
    public void userSendsAMessageInTheProjectRoomAndTheServerAcceptsIt() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        ((EditText) activity.findViewById(R.id.textViewInputMucMessage)).setText("Hello room");
        StubServer.tap(activity, R.id.buttonSendMucMessage);

        // Long presses on a message open only once the server has accepted it.
        StubServer.waitFor(() -> StubServer.messageText(activity, "Hello room") != null
                && StubServer.messageText(activity, "Hello room").isLongClickable());
        assertTrue(StubServer.messageText(activity, "Hello room").isLongClickable());

        // Back leaves the room for the talk list.
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }

    @Test
    public void aMessageBobWritesInTheRoomShowsAtOnceUnderHisName() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment
                && StubServer.messageText(activity, "Kick-off at 10.") != null);
        // Bob writes in the room elsewhere, through the app's own connection class; the app's
        // sign-in IQ seats him in his rooms.
        XmppConnectionManager bob = StubServer.connectAs("bob");
        bob.sendIq(AuthTokenIq.create("bob-phone", "bob-terminal"));
        // A groupchat message addressed to the room's bare JID, which the room service relays to
        // the occupants.
        Message message = new Message(JidCreate.entityBareFrom("project-room@muc.localhost"), Message.Type.groupchat);
        message.setBody("Standup moves to 11.");
        // The body is marked as plain text with the app's MimeTypeExtension.
        message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_PLAIN.getValue()));
        bob.sendMessage(message);

        StubServer.waitFor(() -> StubServer.messageText(activity, "Standup moves to 11.") != null);
        // senderName walks up from the message text to its row and reads the name shown there.
        assertEquals("Bob Brown", senderName(StubServer.messageText(activity, "Standup moves to 11.")).toString());
        bob.disconnect();
    }

    @Test
    public void tappingTheRoomTitleShowsTheRoomProfile() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        // The title answers taps once the room's profile has been loaded.
        View title = activity.getSupportActionBar().getCustomView().findViewById(R.id.customActionBarArea);
        StubServer.waitFor(title::hasOnClickListeners);
        // A further second of main-looper time lets scheduled work run before the title is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        title.performClick();

        // The dialog can show before its title text is set, so the wait checks the text itself.
        StubServer.waitFor(() -> profileTitle() != null && "Project Room".contentEquals(profileTitle().getText()));
        assertEquals("Project Room", profileTitle().getText().toString());
    }

    @Test
    public void userDeletesARoomAndTheServerNoLongerHasIt() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        StubServer.tap(activity, R.id.buttonRoom);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof CreateRoomFragment);
        ((EditText) activity.findViewById(R.id.roomNameValue)).setText("Old Plans");
        StubServer.clickMenu(activity, R.id.complete);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        // The room's path is kept so that the server can be asked about the room after it has been
        // deleted.
        String roomJid = ((MucFragment) StubServer.current(activity)).getRoom().getPath();

        StubServer.clickMenu(activity, R.id.mucDelete);
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        // The toast is the app's signal that the deletion went through.
        StubServer.waitFor(() -> activity.getString(R.string.toast_info_muc_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.toast_info_muc_deleted), ShadowToast.getTextOfLatestToast());
        RoomRestService rooms = activity.getApiClient().getRestClientAware(RoomRestService.class);
        // The REST call is made directly from the test, so the server's own state is checked, not
        // the screen.
        assertThrows(NotFoundRestException.class, () -> rooms.getRoom(roomJid, 0));
    }

    /** The name shown on the message row holding text. */
    private static CharSequence senderName(TextView text) {
        View row = text;
        // Climbs parents until reaching the view whose parent is the RecyclerView, which is the
        // row. The text view must therefore lie inside a RecyclerView row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return ((TextView) row.findViewById(R.id.rowMessageName)).getText();
    }

    /**
     * Returns the profileTitle view of the latest dialog. It returns null when no dialog has been
     * shown or the latest one is no longer showing.
     */
    private static TextView profileTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.profileTitle);
    }

    @Test
    public void aRoomMessageInAnotherLanguageIsTranslatedOnTap() throws Exception {
        // Tara's server offers translation; Dave wrote in her room in Japanese.
        MainActivity activity = StubServer.signIn("tara", "tara-pass1");
        StubServer.openTalk(activity, "Tokyo Trip");
        String body = "新幹線の切符を買いました。";
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        // The expected translation is the room message's body with "[en] " in front of it.
        assertEquals("[en] " + body, StubServer.translate(activity, body));
    }

    @Test
    public void roomOpensWithItsNameInTheToolbar() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        StubServer.openTalk(activity, "Project Room");
        // The wait also requires the fragment to be resumed before the toolbar title is read.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment && StubServer.current(activity).isResumed());

        TextView title = activity.findViewById(R.id.actionBarTitle);
        assertTrue(title != null && title.isShown());
        assertEquals("Project Room", title.getText().toString());
        // Leaves the room, whose screen would otherwise go on taking the room's messages in the next test.
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
    }
}
