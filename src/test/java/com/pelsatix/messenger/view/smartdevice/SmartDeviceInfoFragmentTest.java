/*
 * Drives the app under Robolectric from sign-in through the settings drawer to the
 * device-information screen, and checks that the screen shows the device id held in the app's
 * preferences. It then sends that id through the screen's mail menu item and the confirmation
 * dialog that follows. The assertions read the intent the activity started: a SENDTO action, a
 * single fixed recipient, and a body that contains the id.
 */
package com.pelsatix.messenger.view.smartdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmartDeviceInfoFragmentTest {

    @Test
    public void sendingTheDeviceInformationMailsTheDeviceIdToTheAdministrators() throws Exception {
        MainActivity activity = StubServer.signIn("wendy", "wendy-pass1");
        StubServer.tap(activity, R.id.drawerSettings);
        StubServer.waitFor(() -> activity.findViewById(R.id.settingList) != null);
        ListView list = activity.findViewById(R.id.settingList);
        // The row sits near the end of the list: scroll it into view.
        list.setSelection(list.getCount() - 1);
        // The wait lets the list lay out the rows that the scroll brought into view. The row's tag
        // is the description's string resource id. The click goes to the tagged view's parent,
        // which is the row itself.
        StubServer.waitFor(() -> list.findViewWithTag(R.string.description_device_information) != null);
        ((View) list.findViewWithTag(R.string.description_device_information).getParent()).performClick();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SmartDeviceInfoFragment);
        String deviceId = activity.getAppPreferences().getDeviceId();
        assertEquals(deviceId, ((TextView) activity.findViewById(R.id.textViewDeviceId)).getText().toString());

        // Advances the main looper by one second so that work the fragment posted with a delay has
        // run before its menu item is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(R.id.sendMail);
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        // Pressing the positive button of the latest shown dialog confirms the send. The mail
        // intent is then taken from the activity's queue of started activities.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"admin@pelsatix.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(deviceId));
    }
}
