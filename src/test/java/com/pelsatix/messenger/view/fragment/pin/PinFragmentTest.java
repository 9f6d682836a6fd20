package com.pelsatix.messenger.view.fragment.pin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ActivityReflector;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinFragmentTest {

    @Test
    public void comingBackAsksForThePinUntilItMatches() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        ActivityReflector life = reflector(ActivityReflector.class, activity);
        life.performPause();
        life.performStop(true, "stop()");
        life.performRestart(true);
        life.performResume(true, "resume()");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinFragment);
        assertTrue(StubServer.current(activity) instanceof PinFragment);

        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.numberbutton_9).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StubServer.current(activity) instanceof PinFragment);

        StubServer.enterPin(activity);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }
}
