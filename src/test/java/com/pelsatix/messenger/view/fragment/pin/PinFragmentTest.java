/*
 * Exercises the PIN lock that appears when the activity comes back to the foreground. Each test
 * signs in, then forces pause, stop, restart and resume through Robolectric's ActivityReflector,
 * and waits for PinFragment; comeBack wraps that sequence. From the lock the tests check three
 * things. A wrong code keeps the lock up. Repeated misses lead to password authentication and a
 * new PIN. The reset label leads to the password screen.
 */
package com.pelsatix.messenger.view.fragment.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.widget.EditText;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.service.AppSettingService;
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

        // Four presses of the same key make a full code of 9999, which the test relies on not
        // being the account's PIN. The second of idling lets the check and its feedback run before
        // the assert that the lock is still shown.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.numberbutton_9).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StubServer.current(activity) instanceof PinFragment);

        // StubServer.enterPin types the PIN the account was set up with, so this is the entry
        // expected to open the talk list.
        StubServer.enterPin(activity);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }

    @Test
    public void lockedOutUserSetsANewPinAfterThePasswordAndReachesTheTalks() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        comeBack(activity);
        // The stand-in server allows five misses (pinLockCount).
        for (int miss = 0; miss < 5; miss++) {
            for (int i = 0; i < 4; i++) {
                activity.findViewById(R.id.numberbutton_7).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Once the misses run out, the app asks for the account password instead of the PIN.
        // Entering the right password leads back to a PinFragment that sets a new code.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof AuthPasswordFragment);
        ((EditText) activity.findViewById(R.id.editTextCurrentPassword)).setText("carol-pass1");
        StubServer.tap(activity, R.id.buttonAuthPassword);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinFragment);
        // The new code is entered twice, once to set it and once to confirm it. The two-second
        // idle after each round lets the confirmation stage finish its transition before the next
        // keys are clicked.
        for (int round = 0; round < 2; round++) {
            for (int id : new int[]{R.id.numberbutton_2, R.id.numberbutton_5, R.id.numberbutton_8, R.id.numberbutton_0}) {
                activity.findViewById(id).performClick();
            }
            // The confirmation stage slides in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
        // The stored setting read through AppSettingService confirms that the digits were saved in
        // press order: buttons 2, 5, 8 and 0 give "2580".
        assertEquals("2580", activity.getApiClient().getService(AppSettingService.class).getAppSetting().getPinCode());
    }

    @Test
    public void forgotPinOnThePinScreenAsksForThePassword() throws Exception {
        MainActivity activity = StubServer.signIn("dave", "dave-pass1");
        comeBack(activity);
        // tapText finds the view by its shown label, so this follows the reset text a user sees on
        // the lock screen.
        StubServer.tapText(activity, activity.getString(R.string.label_pin_reset));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof AuthPasswordFragment);
        assertTrue(StubServer.current(activity) instanceof AuthPasswordFragment);
    }

    private static void comeBack(MainActivity activity) throws InterruptedException {
        ActivityReflector life = reflector(ActivityReflector.class, activity);
        life.performPause();
        life.performStop(true, "stop()");
        life.performRestart(true);
        life.performResume(true, "resume()");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinFragment);
    }
}
