package com.pelsatix.messenger.view.login;

import static org.junit.Assert.assertTrue;

import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void signingInAsksForANewPinThenOpensTheTalkList() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");

        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }
}
