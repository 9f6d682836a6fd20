/*
 * Covers how MainActivity starts under Robolectric. A fresh start shows the splash and then routes
 * to login. An update request carried as an intent extra raises a dialog only when the intent
 * targets the INTERNAL component name. The two notification channels point at sounds in the raw
 * resources. The current helper reads whichever fragment sits in the main placeholder.
 */
package com.pelsatix.messenger.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.AppVersionException;
import com.pelsatix.messenger.LmIntent;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.login.LoginFragment;
import com.pelsatix.messenger.view.splash.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * findFragmentById gives null while nothing is placed, and the instanceof checks then count
     * that as a mismatch.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    @Test
    public void cleanInstallStartsOnTheSplashAndGoesOnToLogin() throws Exception {
        // setup drives the activity through create, start and resume, so the splash is already in
        // place.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(current(activity) instanceof SplashFragment);

        // The splash waits about 1.5 s on a worker thread before it routes.
        long end = System.currentTimeMillis() + 10000;
        // Each pass sleeps in real time so the splash's worker thread can run, then idles the main
        // looper to run what that thread posted. After ten seconds the loop gives up and leaves
        // the failure to the assert.
        while (!(current(activity) instanceof LoginFragment) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(current(activity) instanceof LoginFragment);
    }

    @Test
    public void onlyTheAppsOwnIntentAsksForAnUpdate() {
        // The same update payload goes into both intents, so only the target component differs
        // between the two cases.
        AppVersionException update = new AppVersionException(null, "https://example.invalid/app");
        Intent outside = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(LmIntent.EXTRA_APP_VERSION.getValue(), update);
        // An intent aimed at the MainActivity class itself must not raise the update dialog.
        Robolectric.buildActivity(MainActivity.class, outside).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // setClassName with MainActivity.INTERNAL targets that component name instead of the
        // class.
        Intent own = new Intent().setClassName(RuntimeEnvironment.getApplication(), MainActivity.INTERNAL)
                .putExtra(LmIntent.EXTRA_APP_VERSION.getValue(), update);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, own).setup().get();
        // The dialog's text is read from the standard android message view and compared with the
        // app's confirm-update string.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_message_confirm_check_app_version), message.getText().toString());
    }

    @Test
    public void theNotificationChannelsSoundTheirRawSounds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals("pelsatix", rawSound(activity, manager.getNotificationChannel(activity.getString(R.string.channel_id))));
        assertEquals("siren", rawSound(activity, manager.getNotificationChannel(activity.getString(R.string.channel_safety_id))));
    }

    private static String rawSound(MainActivity activity, NotificationChannel channel) {
        // The channel's sound URI ends in the numeric resource id, so its last path segment is
        // parsed back into that id.
        int id = Integer.parseInt(channel.getSound().getLastPathSegment());
        // The id must name a raw resource; the entry name returned below is what the callers
        // compare.
        assertEquals("raw", activity.getResources().getResourceTypeName(id));
        return activity.getResources().getResourceEntryName(id);
    }
}
