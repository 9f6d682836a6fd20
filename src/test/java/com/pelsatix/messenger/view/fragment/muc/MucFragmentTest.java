package com.pelsatix.messenger.view.fragment.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void roomOpensWithItsNameInTheToolbar() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment && StubServer.current(activity).isResumed());

        TextView title = activity.findViewById(R.id.actionBarTitle);
        assertTrue(title != null && title.isShown());
        assertEquals("Project Room", title.getText().toString());
        // Leaves the room, whose screen would otherwise go on taking the room's messages in the next test.
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
    }
}
