/*
 * Follows a message from a talk into a tag and back out. The test long-presses a message and
 * chooses the tagging context item, then creates a tag in the tagging screen and saves. From the
 * main screen it opens that tag and finds the message listed with its sender's display name. The
 * row helper builds each adapter view itself, so it finds the row whether or not the list has laid
 * it out on screen.
 */
package com.pelsatix.messenger.view.tag.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaggingFragmentTest {

    @Test
    public void messageTaggedInATalkShowsUnderTheTag() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openTalk(activity, "Bob Brown");
        // Both conditions are needed because the talk fragment can become current before its
        // messages have arrived.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && StubServer.messageText(activity, "Good morning, Alice!") != null);
        TalkFragment talk = (TalkFragment) StubServer.current(activity);
        StubServer.messageText(activity, "Good morning, Alice!").performLongClick();
        // The context item is handed to the talk fragment directly after the long press, rather
        // than picked from a shown context menu.
        talk.onContextItemSelected(new RoboMenuItem(R.id.contextItemTaggingMessage));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TaggingFragment);

        StubServer.tap(activity, R.id.addButton);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(dialog).setText("Later");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        // Saving waits until the new tag is listed and the save button is enabled.
        StubServer.waitFor(() -> activity.findViewById(R.id.messageTaggingSaveButton).isEnabled()
                && ((ListView) activity.findViewById(android.R.id.list)).getCount() == 1);
        StubServer.tap(activity, R.id.messageTaggingSaveButton);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);

        activity.openMain();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        StubServer.current(activity).onOptionsItemSelected(new RoboMenuItem(R.id.tags));
        StubServer.tapText(activity, "Later");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TagMessageFragment && row(activity) != null);
        assertNotNull(row(activity));
        // The sender shows by name.
        assertEquals("Bob Brown", ((TextView) row(activity).getRootView().findViewById(R.id.rowMessageName)).getText().toString());
    }

    /**
     * Returns the message-text view of the row whose text equals the tagged message. It returns
     * null when the list is not in the layout yet or when no row matches. Each row is built fresh
     * with getView(i, null, list), so the returned view is detached from the shown list.
     * getRootView on it therefore gives the row's own root, which is where the caller looks up the
     * sender's name.
     */
    private static View row(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.rowMessageText);
            // contentEquals compares against the CharSequence itself, so styled text still matches
            // the plain string.
            if (text != null && "Good morning, Alice!".contentEquals(text.getText())) {
                return text;
            }
        }
        return null;
    }
}
