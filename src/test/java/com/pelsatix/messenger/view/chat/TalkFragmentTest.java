package com.pelsatix.messenger.view.chat;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkFragmentTest {

    @Test
    public void userSendsAMessageToBobAndTheServerAcceptsIt() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        ((EditText) activity.findViewById(R.id.textViewInputSucMessage)).setText("Hello from the test");
        StubServer.tap(activity, R.id.buttonSendSucMessage);

        // Long presses on a message open only once the server has accepted it.
        StubServer.waitFor(() -> StubServer.messageText(activity, "Hello from the test") != null
                && StubServer.messageText(activity, "Hello from the test").isLongClickable());
        assertTrue(StubServer.messageText(activity, "Hello from the test").isLongClickable());
    }
}
