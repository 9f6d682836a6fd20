/*
 * Tests items reached from the settings screen: toggling mention notifications, signing out, and
 * the questionnaire and safety-confirmation rows. Settings are opened with StubServer helpers or
 * from the drawer. Results are checked through SettingService, the app preferences, or the rows of
 * the list. The shown helper scrolls through the list one position at a time, because a ListView
 * only has views for rows currently on screen.
 */
package com.pelsatix.messenger.view.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.setting.notification.NotificationSettingFragment;
import com.pelsatix.messenger.view.fragment.setting.notification.NotificationSettingType;
import com.pelsatix.messenger.view.login.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void switchingMentionAlertsInNotificationSettingsIsKept() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.title_notification);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof NotificationSettingFragment);

        SettingService settings = activity.getApiClient().getService(SettingService.class);
        String key = NotificationSettingType.PUSH_NOTIFICATION_MENTION_ENABLED.getKey();
        // The expected value is the opposite of what is stored now, so the test works from either
        // starting state. A stored "true" expects "false"; a missing or other value parses as
        // false and expects "true".
        String expected = String.valueOf(!Boolean.parseBoolean(settings.getSetting(key)));
        StubServer.tap(activity, R.id.rowNotifyMentions);
        StubServer.waitFor(() -> expected.equals(settings.getSetting(key)));
        assertEquals(expected, settings.getSetting(key));
    }

    @Test
    public void signingOutFromTheSettingsOpensTheLoginScreen() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        StubServer.tap(activity, R.id.drawerSettings);
        StubServer.waitFor(() -> activity.findViewById(R.id.buttonLogout) != null);
        StubServer.tap(activity, R.id.buttonLogout);
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof LoginFragment);

        // Besides the login screen showing, the stored logged-in flag must be cleared.
        assertFalse(activity.getAppPreferences().isLoggedIn());
    }

    @Test
    public void openQuestionnairesAndSafetyConfirmationsShowTheirRows() throws Exception {
        MainActivity activity = StubServer.signIn("bob", "bob-pass1");
        StubServer.tap(activity, R.id.drawerSettings);
        StubServer.waitFor(() -> activity.findViewById(R.id.settingList) != null);
        ListView list = activity.findViewById(R.id.settingList);
        StubServer.waitFor(() -> shown(list, R.string.title_questionnaire_list) && shown(list, R.string.title_safety_confirmation_list));
        assertTrue(shown(list, R.string.title_questionnaire_list));
        assertTrue(shown(list, R.string.title_safety_confirmation_list));
    }

    private static boolean shown(ListView list, int titleRes) {
        // Selecting each index in turn and idling the looper gives that row a view, so
        // findViewWithTag can find titles beyond the first screen.
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View title = list.findViewWithTag(titleRes);
            if (title != null) {
                // The first matching title decides the answer, and it counts only if it is also
                // visible. An empty list, or a tag that is never found, gives false.
                return title.isShown();
            }
        }
        return false;
    }
}
