/*
 * Two tests on the user search settings. In the first, tapping the private-organization-display
 * row makes SettingService report that setting as enabled. In the second, saving a settings list
 * in which that entry has a name but no value still stores the other entries.
 */
package com.pelsatix.messenger.view.fragment.setting.userSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.repository.UserSettingStore;
import com.pelsatix.messenger.rest.json.Response.User;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.setting.translation.TranslationSettingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserSearchSettingFragmentTest {

    @Test
    public void switchingPrivateOrganizationDisplayOnIsKept() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.title_user_search_setting);
        // The row is tapped only after its click listener is set, so the tap reaches the toggle.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof UserSearchSettingFragment
                && activity.findViewById(R.id.rowSetPrivateOrgDisplayEnabledArea).hasOnClickListeners());

        SettingService settings = activity.getApiClient().getService(SettingService.class);
        StubServer.tap(activity, R.id.rowSetPrivateOrgDisplayEnabledArea);
        // The wait and the assertion take "enabled" as the result, so the account must start with
        // this setting off.
        StubServer.waitFor(settings::isPrivateOrganizationDisplayEnabled);
        assertTrue(settings.isPrivateOrganizationDisplayEnabled());
    }

    @Test
    public void settingsWithoutAPrivateOrganizationDisplayValueKeepTheOthers() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        User.Setting display = new User.Setting();
        // This entry gets a name but no value, which is the case under test.
        display.setName(UserSearchSettingType.PRIVATE_ORGANIZATION_DISPLAY_ENABLED.getKey());
        User.Setting language = new User.Setting();
        language.setName(TranslationSettingType.TRANSLATION_LANGUAGE.getKey());
        language.setValue("ja");

        UserSettingStore store = activity.getApiClient().getComponent(UserSettingStore.class);
        store.saveSettings(Arrays.asList(display, language));
        // The language saved in the same list must come back as "ja", showing the valueless entry
        // did not stop the rest of the list from being stored.
        assertEquals("ja", store.getValue(TranslationSettingType.TRANSLATION_LANGUAGE.getKey()));
    }
}
