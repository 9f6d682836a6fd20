/*
 * Taps the "Forms" page in the web view page settings and goes back. It then opens the web view
 * from the drawer and checks that only the "Schedule" tab remains.
 */
package com.pelsatix.messenger.view.fragment.setting.webview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.webview.WebViewPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPageSettingFragmentTest {

    @Test
    public void aHiddenPageIsLeftOutOfTheTabs() throws Exception {
        MainActivity activity = StubServer.signIn("wendy", "wendy-pass1");
        StubServer.openSetting(activity, R.string.title_webview_page_setting);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebViewPageSettingFragment);
        // Tapping the page's label is what hides it; the back press then leaves the settings
        // before the drawer is used.
        StubServer.tapText(activity, "Forms");
        activity.onBackPressed();

        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        // The drawer item is tapped only once it is visible, after the drawer opened above.
        StubServer.waitFor(() -> activity.findViewById(R.id.drawerWebView).getVisibility() == View.VISIBLE);
        StubServer.tap(activity, R.id.drawerWebView);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebViewPagerFragment
                && activity.findViewById(R.id.webView) != null);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // One tab, Schedule: with Forms hidden, it is the only page left among those offered to
        // this user.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Schedule", tabs.getTabAt(0).getText().toString());
    }
}
