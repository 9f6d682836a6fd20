package com.pelsatix.messenger.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TalkFragmentTest {

    @Test
    public void aMessageToBobIsAcceptedAndReachesBob() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        // Bob is signed in elsewhere, through the app's own connection class.
        List<String> bobReceived = new CopyOnWriteArrayList<>();
        XmppConnectionManager bob = new XmppConnectionManager();
        bob.connect("localhost", Integer.parseInt(System.getProperty("stub.xmppPort")), 60);
        bob.login("bob", "localhost", "test", "bob-pass1");
        bob.addStanzaListener(stanza -> bobReceived.add(((Message) stanza).getBody()), MessageTypeFilter.CHAT);

        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        ((EditText) activity.findViewById(R.id.textViewInputSucMessage)).setText("Hello from the test");
        StubServer.tap(activity, R.id.buttonSendSucMessage);

        // Long presses on a message open only once the server has accepted it.
        StubServer.waitFor(() -> StubServer.messageText(activity, "Hello from the test") != null
                && StubServer.messageText(activity, "Hello from the test").isLongClickable()
                && bobReceived.contains("Hello from the test"));
        assertTrue(StubServer.messageText(activity, "Hello from the test").isLongClickable());
        assertTrue(bobReceived.contains("Hello from the test"));
        bob.disconnect();
    }

    @Test
    public void aMessageInAnotherLanguageIsTranslatedOnTap() throws Exception {
        // Tara's server offers translation; Dave wrote to her in Japanese.
        MainActivity activity = StubServer.signIn("tara", "tara-pass1");
        StubServer.openTalk(activity, "Dave Davis");
        String body = "明日の会議は十時からです。";
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && StubServer.messageText(activity, body) != null
                && row(StubServer.messageText(activity, body)).findViewById(R.id.rowTranslationButton).isShown());
        View translate = row(StubServer.messageText(activity, body)).findViewById(R.id.rowTranslationButton);
        assertTrue(translate.isShown());
        translate.performClick();

        StubServer.waitFor(() -> ("[en] " + body).contentEquals(
                ((TextView) row(StubServer.messageText(activity, body)).findViewById(R.id.rowTranslationText)).getText()));
        assertEquals("[en] " + body,
                ((TextView) row(StubServer.messageText(activity, body)).findViewById(R.id.rowTranslationText)).getText().toString());
    }

    private static View row(View text) {
        View row = text;
        while (row.findViewById(R.id.rowTranslationButton) == null) {
            row = (View) row.getParent();
        }
        return row;
    }
}
