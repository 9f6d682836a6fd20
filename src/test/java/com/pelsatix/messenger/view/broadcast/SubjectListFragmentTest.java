package com.pelsatix.messenger.view.broadcast;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubjectListFragmentTest {

    @Test
    public void ownerOpensHerSubjectAndBroadcastsAMessage() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        activity.showFragment(SubjectListFragment.newInstance());
        StubServer.waitFor(() -> activity.findViewById(R.id.rowSubjectName) != null);
        assertEquals("Weekly report", ((TextView) activity.findViewById(R.id.rowSubjectName)).getText().toString());

        StubServer.tap(activity, R.id.rowSubject);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof BroadcastFragment);
        StubServer.waitFor(() -> activity.findViewById(android.R.id.list) != null);
        ListView messages = activity.findViewById(android.R.id.list);
        StubServer.waitFor(() -> messages.getCount() == 2);
        ((EditText) activity.findViewById(R.id.inputBroadcastMessage)).setText("Reports due today.");
        StubServer.tap(activity, R.id.buttonSendBroadcastMessage);
        StubServer.waitFor(() -> messages.getCount() == 3);
        assertEquals(3, messages.getCount());
    }
}
