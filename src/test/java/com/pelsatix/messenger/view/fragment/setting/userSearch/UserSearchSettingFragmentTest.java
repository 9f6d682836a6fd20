package com.pelsatix.messenger.view.fragment.setting.userSearch;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSearchSettingFragmentTest {

    @Test
    public void switchingPrivateOrganizationDisplayOnIsKept() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.title_user_search_setting);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof UserSearchSettingFragment
                && activity.findViewById(R.id.rowSetPrivateOrgDisplayEnabledArea).hasOnClickListeners());

        SettingService settings = activity.getApiClient().getService(SettingService.class);
        StubServer.tap(activity, R.id.rowSetPrivateOrgDisplayEnabledArea);
        StubServer.waitFor(settings::isPrivateOrganizationDisplayEnabled);
        assertTrue(settings.isPrivateOrganizationDisplayEnabled());
    }
}
