/*
 * Checks two ways to start a one-to-one talk from the contact picker that the chat button opens:
 * browsing the organization tree, and typing a name into the search view. Both end in the shared
 * helper. It taps the person's name, waits for the talk screen and looks for that name in the
 * toolbar.
 */
package com.pelsatix.messenger.view.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.SearchView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddContactFragmentTest {

    @Test
    public void userStartsATalkWithAColleagueFromTheOrganizationTree() throws Exception {
        MainActivity activity = openPicker();
        // The tree is opened only down to the department; the shared helper then taps the person's
        // row.
        StubServer.tapText(activity, "Head Office", "Sales");
        assertTalkWithDaveOpens(activity);
    }

    @Test
    public void userFindsAColleagueByName() throws Exception {
        MainActivity activity = openPicker();
        StubServer.waitFor(() -> activity.findViewById(R.id.searchUsers) != null);
        ((SearchView) activity.findViewById(R.id.searchUsers)).setQuery("Dave", true);
        assertTalkWithDaveOpens(activity);
    }

    private static MainActivity openPicker() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.tap(activity, R.id.buttonChat);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof AddContactFragment);
        return activity;
    }

    private static void assertTalkWithDaveOpens(MainActivity activity) throws InterruptedException {
        StubServer.tapText(activity, "Dave Davis");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        // Idling the main looper lets the toolbar title be set before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(StubServer.findText(activity.findViewById(R.id.toolbar), "Dave Davis"));
    }
}
