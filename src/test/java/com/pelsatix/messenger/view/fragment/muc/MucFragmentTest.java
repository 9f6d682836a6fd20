package com.pelsatix.messenger.view.fragment.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
    public void aRoomMessageInAnotherLanguageIsTranslatedOnTap() throws Exception {
        // Tara's server offers translation; Dave wrote in her room in Japanese.
        MainActivity activity = StubServer.signIn("tara", "tara-pass1");
        StubServer.openTalk(activity, "Tokyo Trip");
        String body = "新幹線の切符を買いました。";
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment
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
