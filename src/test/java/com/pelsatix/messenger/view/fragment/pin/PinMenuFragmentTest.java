/*
 * Tests the two routes from the privacy setting to a new PIN. One changes it after entering the
 * current PIN; the other resets it after the account password. openPinMenu signs in and opens the
 * PIN menu, and each test taps one row to reach PinFragment. It then hands over to newPinIsAsked,
 * which sets 5678 and then backgrounds and restores the activity. That shows the old PIN is
 * refused and the new one accepted.
 */
package com.pelsatix.messenger.view.fragment.pin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
public class PinMenuFragmentTest {

    private static MainActivity openPinMenu() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.title_setting_privacy);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinMenuFragment);
        return activity;
    }

    /** Enters 5678 twice on the PIN screen on show and checks that only 5678 opens the lock after. */
    private static void newPinIsAsked(MainActivity activity) throws Exception {
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinFragment);
        for (int round = 0; round < 2; round++) {
            // The idle comes before each round so that the PIN screen has finished appearing
            // before its keys are clicked. In the second round, this applies to the confirmation
            // stage.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (int id : new int[]{R.id.numberbutton_5, R.id.numberbutton_6, R.id.numberbutton_7, R.id.numberbutton_8}) {
                activity.findViewById(id).performClick();
            }
        }
        // The PIN screen going away marks that the new code was taken; only then is the lifecycle
        // cycled to bring the lock back.
        StubServer.waitFor(() -> !(StubServer.current(activity) instanceof PinFragment));
        ActivityReflector life = reflector(ActivityReflector.class, activity);
        life.performPause();
        life.performStop(true, "stop()");
        life.performRestart(true);
        life.performResume(true, "resume()");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinFragment);
        // enterPin types the account's original PIN. After the change it must no longer open the
        // lock, which the assert checks after a second of idling.
        StubServer.enterPin(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StubServer.current(activity) instanceof PinFragment);
        for (int id : new int[]{R.id.numberbutton_5, R.id.numberbutton_6, R.id.numberbutton_7, R.id.numberbutton_8}) {
            activity.findViewById(id).performClick();
        }
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }

    @Test
    public void changingThePinAsksTheNewOneAfter() throws Exception {
        MainActivity activity = openPinMenu();
        // Changing the PIN first asks for the current one, typed here by enterPin, before a new
        // code can be set.
        StubServer.tap(activity, R.id.rowChangePinArea);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinFragment);
        StubServer.enterPin(activity);
        newPinIsAsked(activity);
    }

    @Test
    public void forgottenPinIsResetWithThePassword() throws Exception {
        MainActivity activity = openPinMenu();
        // The create row goes through the password screen instead of asking for the old PIN.
        StubServer.tap(activity, R.id.rowCreatePinArea);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof AuthPasswordFragment);
        ((EditText) activity.findViewById(R.id.editTextCurrentPassword)).setText("alice-pass1");
        StubServer.tap(activity, R.id.buttonAuthPassword);
        newPinIsAsked(activity);
    }
}
