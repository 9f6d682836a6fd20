package com.pelsatix.messenger.view.talklist;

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
import org.robolectric.fakes.RoboMenuItem;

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
}
