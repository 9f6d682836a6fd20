/*
 * Tests the in-app notification sound list. One test checks that a picked sound reaches the
 * notification setting stored for the current JID. The other checks that pressing back right after
 * a pick still leaves the notification settings screen showing. pickSound does the shared
 * navigation and forces SDK_INT down; sdk captures the real value when the test object is built,
 * and restoreSdk writes it back after each test so the override does not carry over.
 */
package com.pelsatix.messenger.view.fragment.setting.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.async.TaskExecutor;
import com.pelsatix.messenger.service.NotificationSettingService;
import com.pelsatix.messenger.view.NotificationSounds;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundFragmentTest {

    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void pickedSoundIsSentAndKept() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        pickSound(activity, "piano", R.string.notification_sound_piano);

        NotificationSettingService settings = activity.getApiClient().getService(NotificationSettingService.class);
        String jid = activity.getApiClient().getCurrentJid();
        // The stored value is waited for before it is compared, which allows time for the save to
        // finish.
        StubServer.waitFor(() -> "piano".equals(settings.getNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, jid)));
        assertEquals("piano", settings.getNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, jid));
    }

    @Test
    public void backRightAfterPickingASoundLeavesTheListWithoutError() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        pickSound(activity, "siren", R.string.notification_sound_siren);
        activity.onBackPressed();

        // The save, cancelled by leaving, completes once its work is done: let it.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) TaskExecutor.EXECUTOR;
        // Success needs the settings fragment back on screen and the shared executor drained, with
        // no running task and nothing queued.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof NotificationSettingFragment
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Idling the main looper then runs any callbacks the finished task posted, so the final
        // check sees the screen after they have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubServer.current(activity) instanceof NotificationSettingFragment);
    }

    /**
     * Opens the in-app sound list from the notification settings and taps the sound labelled
     * labelRes. The list is the one of devices before Android 8 (later ones open the system's
     * channel settings); the picked sound (and the default, stored first) plays as a preview.
     */
    private static void pickSound(MainActivity activity, String sound, int labelRes) throws InterruptedException {
        StubServer.openSetting(activity, R.string.title_notification);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof NotificationSettingFragment);
        // The default sound and the picked one each get a media entry of 1000 ms with no
        // preparation delay, so the shadow media player can prepare and play them as previews.
        for (String played : new String[]{"pelsatix", sound}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, NotificationSounds.getSoundUri(activity, played)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Lowered only after the settings screen is open, just before the tap that opens the sound
        // list.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        StubServer.tap(activity, R.id.rowNotificationSounds);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof NotificationSoundFragment);
        // One simulated second on the main looper runs the list's pending main-thread work before
        // the label is looked up and tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StubServer.tapText(activity, activity.getString(labelRes));
    }
}
