/*
 * Exercises the talk list against the server's data. The tests check which talks a signed-in user
 * sees, and that a service link opens a web page built from the server's setting plus the link's
 * key. They also check that paging stops and every talk stays listed when a new sender writes in.
 * The last test swipes a row, presses its pin button, and expects the undo snackbar and a pin
 * mark. The names helper reads the adapter's talk records directly, mapping each to its path.
 */
package com.pelsatix.messenger.view.talklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.dao.SyncRecord;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TalkListFragmentTest {

    @Test
    public void signedInUserSeesHerTalksFromTheServer() throws Exception {
        // The cast relies on the talk list being the current screen right after sign-in.
        TalkListFragment list = (TalkListFragment) StubServer.current(StubServer.signIn("alice", "alice-pass1"));
        List<String> talks = Arrays.asList("Bob Brown", "Carol Chen", "Project Room");
        // The wait uses containsAll rather than equality, so other talks the user has do not fail
        // the test.
        StubServer.waitFor(() -> names(list).containsAll(talks));
        assertTrue(names(list).containsAll(talks));
    }

    @Test
    public void serviceLinkOpensTheServicePageWithItsKey() throws Exception {
        MainActivity activity = StubServer.signIn("lena", "lena-pass1");
        // As when the link is tapped in a message.
        activity.onLinkClicked("lm://lom/benefits/2027");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebPageFragment);
        // The page is the server's service sign-in page (data.json's lomSetting) with the link's key.
        WebView page = activity.findViewById(R.id.webView);
        // The expected URL is the setting's sign-in page followed by "&" and the link's path after
        // its service segment. For example, benefits/2027 is taken from the link given above.
        assertEquals("https://localhost/lom/signin&benefits/2027", shadowOf(page).getLastLoadedUrl());
    }

    private static List<String> names(TalkListFragment list) {
        List<SyncRecord> rows = list.talkAdapter.talks;
        // A null talks list gives an empty list, so the callers' checks see "none yet" rather than
        // a NullPointerException.
        return rows == null ? Arrays.asList() : rows.stream().map(SyncRecord::getPath).collect(Collectors.toList());
    }

    @Test
    public void everyTalkStaysListedWhenAMessageArrives() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        TalkListFragment list = (TalkListFragment) StubServer.current(activity);
        // The list pages older talks from the server as it is drawn, until there are none.
        View loading = activity.findViewById(R.id.pastObjectLoadingArea);
        // Reads the fragment's private hasMoreTalks flag by reflection. Once it is false no more
        // paging is pending, and only then is the loading area expected to be hidden.
        StubServer.waitFor(() -> !(boolean) ReflectionHelpers.getField(list, "hasMoreTalks"));
        assertFalse(loading.isShown());
        assertTrue(names(list).containsAll(Arrays.asList("Alice Abe", "Project Room")));

        // Carol writes to Bob from elsewhere.
        XmppConnectionManager carol = StubServer.sendAs("carol", "bob", "Are you in today?");
        List<String> talks = Arrays.asList("Carol Chen", "Alice Abe", "Project Room");
        // Waits for the new talk and for the loading area to hide again, so the containsAll check
        // runs after any paging the new row started.
        StubServer.waitFor(() -> names(list).contains("Carol Chen") && !loading.isShown());
        assertTrue(names(list).containsAll(talks));
        // Closes the sending connection so that it does not outlive the test.
        carol.disconnect();
    }

    @Test
    public void pinningATalkOffersToUndoIt() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StubServer.waitFor(() -> StubServer.talkRow(list, "Alice Abe") != null);
        View row = StubServer.talkRow(list, "Alice Abe");
        // Swipes the row to the right, which uncovers its pin button.
        long now = SystemClock.uptimeMillis();
        // The touches run along the vertical middle of the row.
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, y, 0));
        // The move goes to twice the row's width, so the swipe carries well past the row's own
        // edge.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 2 * row.getWidth(), y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 2 * row.getWidth(), y, 0));
        // Lets the swipe's posted work finish before the uncovered pin button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.findViewById(R.id.talkPinButton).performClick();

        View decor = activity.getWindow().getDecorView();
        StubServer.waitFor(() -> StubServer.findText(decor, activity.getString(R.string.snack_pin_on)) != null);
        assertNotNull(StubServer.findText(decor, activity.getString(R.string.snack_pin_on)));
        // The row is looked up again by name rather than reusing the swiped view.
        assertTrue(StubServer.talkRow(list, "Alice Abe").findViewById(R.id.rowTalkPinImage).isShown());
    }
}
