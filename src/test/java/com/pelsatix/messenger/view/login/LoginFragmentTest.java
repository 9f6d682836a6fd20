package com.pelsatix.messenger.view.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private static void tap(MainActivity activity, int id) {
        // A second tap within half a second of the first is taken for a double tap and dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    private static void enterPin(MainActivity activity) {
        for (int id : new int[]{R.id.numberbutton_1, R.id.numberbutton_2, R.id.numberbutton_3, R.id.numberbutton_4}) {
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void signingInAsksForANewPinThenOpensTheTalkList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof LoginFragment);

        ((EditText) activity.findViewById(R.id.editTextHttpHostUri)).setText(StubServer.restUri());
        tap(activity, R.id.buttonCheckServer);
        StubServer.waitFor(() -> activity.findViewById(R.id.editTextUsername).isShown());
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText("alice");
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("alice-pass1");
        tap(activity, R.id.buttonLogin);

        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PinFragment);
        enterPin(activity);
        // The confirmation stage slides in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        enterPin(activity);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }
}
