/*
 * Opens the drawer's web pages entry and checks that the pager shows two tabs, the first titled
 * "Schedule". It also checks that the WebView found in the activity loaded that page's URL with
 * its query parameter added. The entry is tapped only after the wait has seen it become visible in
 * the opened drawer.
 */
package com.pelsatix.messenger.view.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPagerFragmentTest {

    @Test
    public void theWebPagesEntryOpensThePagesAsTabsWithTheirQueryParameters() throws Exception {
        MainActivity activity = StubServer.signIn("wendy", "wendy-pass1");
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        StubServer.waitFor(() -> activity.findViewById(R.id.drawerWebView).getVisibility() == View.VISIBLE);
        StubServer.tap(activity, R.id.drawerWebView);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebViewPagerFragment
                && activity.findViewById(R.id.webView) != null);

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Schedule", tabs.getTabAt(0).getText().toString());
        WebView page = activity.findViewById(R.id.webView);
        // The URL is read from the shadow of the WebView, since under Robolectric the page itself
        // is not fetched.
        assertEquals("https://intra.pelsatix.example/schedule?lang=en", shadowOf(page).getLastLoadedUrl());
    }
}
