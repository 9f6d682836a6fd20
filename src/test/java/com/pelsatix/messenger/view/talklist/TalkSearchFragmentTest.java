/*
 * Checks the talk search screen that opens from the talk list's options. Typing a word narrows the
 * results to the matching talk. After opening a result and popping back, the search field shows
 * again and still searches. Both tests wait for getCount and getChildCount to each be one, so the
 * adapter holds the result and the list has laid out its view before the row is read or clicked.
 */
package com.pelsatix.messenger.view.talklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.chat.TalkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TalkSearchFragmentTest {

    @Test
    public void searchingBobShowsBobsTalk() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.current(activity).onOptionsItemSelected(new RoboMenuItem(R.id.searchTalks));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkSearchFragment);
        ListView list = ((TalkSearchFragment) StubServer.current(activity)).getListView();
        ((EditText) activity.findViewById(R.id.searchWord)).setText("Bob");

        StubServer.waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1);
        assertEquals("Bob Brown", ((TextView) list.getChildAt(0).findViewById(R.id.talkName)).getText().toString());
    }

    @Test
    public void searchFieldIsBackAfterReturningFromATalkOpenedFromTheResults() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        StubServer.current(activity).onOptionsItemSelected(new RoboMenuItem(R.id.searchTalks));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkSearchFragment);
        ListView results = ((TalkSearchFragment) StubServer.current(activity)).getListView();
        ((EditText) activity.findViewById(R.id.searchWord)).setText("Alice");
        StubServer.waitFor(() -> results.getCount() == 1 && results.getChildCount() == 1);
        // Lets main-looper work settle for a second before the result row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        results.getChildAt(0).performClick();
        // isResumed makes sure the talk screen has finished starting before it is popped.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment && StubServer.current(activity).isResumed());

        // Back one screen on the back stack: the talk's view goes after the search's is made again.
        activity.getSupportFragmentManager().popBackStack();
        // popBackStack only schedules the pop, so the test waits until the search fragment is
        // current and resumed again.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkSearchFragment && StubServer.current(activity).isResumed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View field = activity.findViewById(R.id.searchWord);
        assertTrue(field != null && field.isShown());
        // The list is fetched again from the current fragment, because its view was made anew and
        // the earlier ListView is no longer the one shown.
        ListView found = ((TalkSearchFragment) StubServer.current(activity)).getListView();
        ((EditText) field).setText("Project");
        // Typing a second word checks that the recreated field still drives the search.
        StubServer.waitFor(() -> StubServer.findText(found, "Project Room") != null);
        assertTrue(StubServer.findText(found, "Project Room") != null);
    }
}
