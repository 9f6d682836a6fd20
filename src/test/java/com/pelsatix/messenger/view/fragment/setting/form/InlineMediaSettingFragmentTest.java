/*
 * Checks that tapping the link-preview row in the inline media settings flips the stored
 * link-preview flag. It then checks that the flipped value is what loadSettings reports once the
 * screen has been left by a back press.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.service.SettingListService;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InlineMediaSettingFragmentTest {

    @Test
    public void switchedLinkPreviewIsKeptAfterLeaving() throws Exception {
        MainActivity activity = StubServer.signIn("ines", "ines-pass1");
        StubServer.openSetting(activity, R.string.title_inline_media);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof InlineMediaSettingFragment);

        SettingListService settings = activity.getApiClient().getService(SettingListService.class);
        // The expected value is the negation of what is stored before the tap, so the test holds
        // whichever state the account starts in.
        boolean expected = !settings.loadSettings().isLinkPreviewEnabled();
        StubServer.tap(activity, R.id.rowPreviewsOfLinkedWebsitesArea);
        StubServer.waitFor(() -> activity.<android.widget.Switch>findViewById(R.id.previewsOfLinkedWebsitesSwitch).isChecked() == expected);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The setting is read only after the fragment is gone, so the assertion covers the value
        // as it stands after leaving the screen.
        StubServer.waitFor(() -> !(StubServer.current(activity) instanceof InlineMediaSettingFragment));
        assertEquals(expected, settings.loadSettings().isLinkPreviewEnabled());
    }
}
