/*
 * Drives the change-password screen twice in a row and uses the server's current-password check to
 * prove the first change was stored. The helper change fills the three fields, taps the button and
 * waits for the password-updated toast. The test calls it forward and then back.
 */
package com.pelsatix.messenger.view.fragment.password;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest {

    @Test
    public void changedPasswordIsTheOneTheServerChecksNext() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.description_change_password);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ChangePasswordFragment);

        // The second change is accepted only if the server took the first one: it checks the
        // current password. It also leaves alice's password as the other tests expect it.
        change(activity, "alice-pass1", "alice-pass2");
        change(activity, "alice-pass2", "alice-pass1");
    }

    private static void change(MainActivity activity, String current, String next) throws InterruptedException {
        // Clearing the recorded toasts first means the wait below can only be met by a toast
        // raised by this tap, not one left over from the previous call.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.editTextCurrentPassword)).setText(current);
        ((EditText) activity.findViewById(R.id.editTextNewPassword)).setText(next);
        ((EditText) activity.findViewById(R.id.editTextConfirmPassword)).setText(next);
        StubServer.tap(activity, R.id.buttonChangePassword);
        String updated = activity.getString(R.string.toast_info_password_updated);
        // The toast is compared with the resource string, not just checked for existence. A
        // failure toast, such as one for a wrong current password, therefore does not satisfy the
        // wait.
        StubServer.waitFor(() -> updated.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(updated, ShadowToast.getTextOfLatestToast());
    }
}
