/*
 * Sends a stamp from Alice's talk with Bob Brown through the stamp panel. A second connection,
 * signed in as bob, must receive a chat stanza mentioning stamp-1. The set is downloaded after the
 * dialog is confirmed, the first cell of the rebuilt grid is tapped with synthetic touch events,
 * and the preview is tapped to send.
 */
package com.pelsatix.messenger.view.fragment.stamp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.chat.TalkFragment;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StampAdapterTest {

    @Test
    public void stampPickedFromThePanelReachesBob() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        // A copy-on-write list, since the stanza listener may add to it from another thread while
        // the test reads it.
        List<String> bobReceived = new CopyOnWriteArrayList<>();
        XmppConnectionManager bob = StubServer.connectAs("bob");
        bob.addStanzaListener(stanza -> bobReceived.add(stanza.toXML(null).toString()), MessageTypeFilter.CHAT);

        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && activity.findViewById(R.id.buttonSwitchStamp).getVisibility() == View.VISIBLE);
        StubServer.tap(activity, R.id.buttonSwitchKeyboard);
        StubServer.tap(activity, R.id.buttonSwitchStamp);
        View page = activity.findViewById(R.id.viewPagerStamp);
        StubServer.waitFor(() -> page.findViewById(R.id.buttonDownload) != null);
        // Confirming the dialog that follows this click starts the download of the set.
        page.findViewById(R.id.buttonDownload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The page is rebuilt once the set is downloaded: take the grid on screen.
        StubServer.waitFor(() -> page.findViewById(android.R.id.list) instanceof RecyclerView
                && ((RecyclerView) page.findViewById(android.R.id.list)).getChildCount() > 0);
        RecyclerView grid = page.findViewById(android.R.id.list);
        View stamp = grid.getChildAt(0);
        // Each coordinate is the centre of the first cell in the grid's own space; a cell at left
        // 0 with width 100 gives x = 50.
        float x = stamp.getLeft() + stamp.getWidth() / 2f;
        float y = stamp.getTop() + stamp.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap for the grid's touch handling.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One simulated second of main-looper time lets the resulting preview come up before it is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StubServer.tap(activity, R.id.stampPreview);

        StubServer.waitFor(() -> bobReceived.stream().anyMatch(m -> m.contains("stamp-1")));
        assertTrue(bobReceived.stream().anyMatch(m -> m.contains("stamp-1")));
        // bob's connection is closed so it does not outlive the test.
        bob.disconnect();
    }
}
