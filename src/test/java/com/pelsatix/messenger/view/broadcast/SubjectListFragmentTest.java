/*
 * Drives the broadcast subject screens against StubServer. The first test has the owner open the
 * first listed subject and wait for its two existing messages. She then sends one more and waits
 * for the list to reach three. The second test opens a subject from the navigation drawer and
 * checks that both the back key and the toolbar's up button return to the subject list.
 */
package com.pelsatix.messenger.view.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SubjectListFragmentTest {

    @Test
    public void ownerOpensHerSubjectAndBroadcastsAMessage() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        activity.showFragment(SubjectListFragment.newInstance());
        StubServer.waitFor(() -> activity.findViewById(R.id.rowSubjectName) != null);
        // findViewById returns the first matching row, so this checks the first subject's name.
        assertEquals("Weekly report", ((TextView) activity.findViewById(R.id.rowSubjectName)).getText().toString());

        StubServer.tap(activity, R.id.rowSubject);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof BroadcastFragment);
        // The message list exists only once the broadcast screen has built its layout, so it is
        // awaited before its count is read.
        StubServer.waitFor(() -> activity.findViewById(android.R.id.list) != null);
        ListView messages = activity.findViewById(android.R.id.list);
        // The subject starts with two messages, and sending must raise that count to exactly
        // three.
        StubServer.waitFor(() -> messages.getCount() == 2);
        ((EditText) activity.findViewById(R.id.inputBroadcastMessage)).setText("Reports due today.");
        StubServer.tap(activity, R.id.buttonSendBroadcastMessage);
        // The send completes asynchronously, so the count is polled before the assert.
        StubServer.waitFor(() -> messages.getCount() == 3);
        assertEquals(3, messages.getCount());
    }

    @Test
    public void backAndUpFromABroadcastOpenedFromTheDrawerReturnToTheSubjects() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        StubServer.tap(activity, R.id.drawerSubjects);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SubjectListFragment && activity.findViewById(R.id.rowSubject) != null);
        StubServer.tap(activity, R.id.rowSubject);
        // isResumed is awaited too, so the back press reaches a fully started broadcast screen.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof BroadcastFragment && StubServer.current(activity).isResumed());
        // The emoticon panel stays hidden until opened, so the first back leaves the broadcast.
        assertFalse(activity.findViewById(R.id.emoticonArea).isShown());

        activity.onBackPressed();
        // Both the fragment type and a subject row are awaited, since the list fills again after
        // returning.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SubjectListFragment && activity.findViewById(R.id.rowSubject) != null);
        assertTrue(StubServer.current(activity) instanceof SubjectListFragment);

        StubServer.tap(activity, R.id.rowSubject);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof BroadcastFragment && StubServer.current(activity).isResumed());
        // Up: the toolbar's home button, a second after the tap (see StubServer.tap).
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // idleFor advances the main looper's clock, so no real second passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up button is the toolbar's ImageButton child; the first one found is clicked and the
        // loop stops.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                break;
            }
        }
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SubjectListFragment);
        assertTrue(StubServer.current(activity) instanceof SubjectListFragment);
    }
}
