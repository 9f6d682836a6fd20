package com.pelsatix.messenger.view.fragment.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.setting.notification.NotificationSettingFragment;
import com.pelsatix.messenger.view.fragment.setting.notification.NotificationSettingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void switchingMentionAlertsInNotificationSettingsIsKept() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.title_notification);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof NotificationSettingFragment);

        SettingService settings = activity.getApiClient().getService(SettingService.class);
        String key = NotificationSettingType.PUSH_NOTIFICATION_MENTION_ENABLED.getKey();
        String expected = String.valueOf(!Boolean.parseBoolean(settings.getSetting(key)));
        StubServer.tap(activity, R.id.rowNotifyMentions);
        StubServer.waitFor(() -> expected.equals(settings.getSetting(key)));
        assertEquals(expected, settings.getSetting(key));
    }
}
