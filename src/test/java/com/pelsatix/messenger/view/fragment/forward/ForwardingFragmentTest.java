/*
 * Forwards a message from an open talk and checks three things. A destination connection receives
 * it. It still goes out when the app's task executor has each core thread blocked at the moment of
 * confirming. The talk list shown afterwards has no forwarding title in its toolbar. Each test
 * long-presses the message, passes a test-built RoboMenuItem to the TalkFragment's
 * onContextItemSelected, and picks a destination row found with rowNamed. It then confirms, taps
 * the forwarding button and presses the dialog's positive button.
 */
package com.pelsatix.messenger.view.fragment.forward;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.async.TaskExecutor;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.chat.TalkFragment;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

@RunWith(RobolectricTestRunner.class)
public class ForwardingFragmentTest {

    @Test
    public void messageForwardedFromBobsTalkReachesCarol() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        List<String> carolReceived = new CopyOnWriteArrayList<>();
        XmppConnectionManager carol = StubServer.connectAs("carol");
        // Only the destination's own connection collects chat bodies, so finding the text there
        // shows it actually left the app.
        carol.addStanzaListener(stanza -> carolReceived.add(((Message) stanza).getBody()), MessageTypeFilter.CHAT);

        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && StubServer.messageText(activity, "Good morning, Alice!") != null);
        TalkFragment talk = (TalkFragment) StubServer.current(activity);
        // Robolectric shows no context menu, so after the long press the test builds the menu item
        // and hands it to onContextItemSelected itself.
        StubServer.messageText(activity, "Good morning, Alice!").performLongClick();
        // The item id and group id are set to the values the fragment's context-item handling uses
        // for forwarding.
        RoboMenuItem forward = new RoboMenuItem(R.id.rowMessageText);
        forward.setGroupId(1);
        talk.onContextItemSelected(forward);

        // The destination list fills after the fragment shows, so the wait also requires the
        // wanted row to exist.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ForwardingDestinationFragment
                && rowNamed(activity, "Carol Chen") != null);
        rowNamed(activity, "Carol Chen").performClick();
        StubServer.tap(activity, R.id.messageForwardingConfirmationButton);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ForwardingFragment);
        StubServer.tap(activity, R.id.messageForwardingButton);
        // The positive button of the latest dialog confirms the forward.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();

        StubServer.waitFor(() -> carolReceived.contains("Good morning, Alice!"));
        assertTrue(carolReceived.contains("Good morning, Alice!"));
        carol.disconnect();
    }

    @Test
    public void forwardConfirmedWhileTheAppsTaskThreadsAreBusyStillGoesOut() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        List<String> bobReceived = new CopyOnWriteArrayList<>();
        XmppConnectionManager bob = StubServer.connectAs("bob");
        bob.addStanzaListener(stanza -> bobReceived.add(((Message) stanza).getBody()), MessageTypeFilter.CHAT);

        StubServer.openTalk(activity, "Carol Chen");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && StubServer.messageText(activity, "Lunch at noon?") != null);
        TalkFragment talk = (TalkFragment) StubServer.current(activity);
        StubServer.messageText(activity, "Lunch at noon?").performLongClick();
        RoboMenuItem forward = new RoboMenuItem(R.id.rowMessageText);
        forward.setGroupId(1);
        talk.onContextItemSelected(forward);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ForwardingDestinationFragment
                && rowNamed(activity, "Bob Brown") != null);
        rowNamed(activity, "Bob Brown").performClick();
        StubServer.tap(activity, R.id.messageForwardingConfirmationButton);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ForwardingFragment);
        StubServer.tap(activity, R.id.messageForwardingButton);

        // The app's task threads are all taken (a loaded phone) when OK is pressed: the talk list
        // comes in (and the forwarding screen pauses) before any queued task can start.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) TaskExecutor.EXECUTOR;
        CountDownLatch busy = new CountDownLatch(1);
        // One task is submitted per core thread, each blocked on the latch, so work submitted next
        // cannot start on those threads until the latch opens.
        for (int i = 0; i < tasks.getCorePoolSize(); i++) {
            tasks.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the pool thread still sees the interruption.
                    Thread.currentThread().interrupt();
                }
            });
        }
        try {
            // OK is pressed and the main looper is idled while the tasks are still blocked, so
            // screen changes run before any queued task.
            DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The latch is released in finally so that the shared static executor's threads are
            // freed even if the click throws, which keeps later tests from inheriting a stalled
            // pool.
            busy.countDown();
        }

        StubServer.waitFor(() -> bobReceived.contains("Lunch at noon?"));
        assertTrue(bobReceived.contains("Lunch at noon?"));
        bob.disconnect();
    }

    /**
     * Returns the rowTalk view of the first adapter row whose rowTalkName text equals name. It
     * returns null when the list is absent or has no such row. Rows come from getView with no
     * recycled view, so each call builds new row views rather than returning on-screen children.
     */
    private static View rowNamed(MainActivity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        // Before the destination screen is laid out the list is null, and the check in the loop
        // condition then makes the method return null.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // contentEquals compares name with the CharSequence from getText without converting it
            // first.
            if (name.contentEquals(((TextView) row.findViewById(R.id.rowTalkName)).getText())) {
                return row.findViewById(R.id.rowTalk);
            }
        }
        return null;
    }

    @Test
    public void talkListShownAfterForwardingHasNoForwardingTitle() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        StubServer.openTalk(activity, "Alice Abe");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && StubServer.messageText(activity, "Morning, Bob.") != null);
        TalkFragment talk = (TalkFragment) StubServer.current(activity);
        StubServer.messageText(activity, "Morning, Bob.").performLongClick();
        RoboMenuItem forward = new RoboMenuItem(R.id.rowMessageText);
        forward.setGroupId(1);
        talk.onContextItemSelected(forward);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ForwardingDestinationFragment
                && rowNamed(activity, "Project Room") != null);
        rowNamed(activity, "Project Room").performClick();
        StubServer.tap(activity, R.id.messageForwardingConfirmationButton);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ForwardingFragment);
        StubServer.tap(activity, R.id.messageForwardingButton);
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();

        // The wait also requires the talk list to be resumed, so the toolbar checked below is not
        // still that of the screen being left.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment && StubServer.current(activity).isResumed());
        // A null from findText means no view under the toolbar shows the forwarding-destination
        // title string.
        assertNull(StubServer.findText(activity.findViewById(R.id.toolbar), activity.getString(R.string.title_forwarding_destination_check)));
    }
}
