package com.pelsatix.messenger.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelsatix.messenger.R;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.repository.WebViewTopPageStore;
import com.pelsatix.messenger.rest.json.Response.WebViewSetting;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewPortalFragmentTest {

    @Test
    public void aPageChosenOnThePortalOpensWithItsHomeUrl() throws Exception {
        MainActivity activity = StubServer.signIn("paula", "paula-pass1");
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        StubServer.waitFor(() -> activity.findViewById(R.id.drawerWebView).getVisibility() == View.VISIBLE);
        StubServer.tap(activity, R.id.drawerWebView);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebViewPortalFragment);
        WebView portal = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(portal).getLastLoadedUrl().startsWith("https://appassets.androidplatform.net/assets/"));

        // The portal page calls the bridge when the user picks a page.
        Object bridge = shadowOf(portal).getJavascriptInterface("android");
        Method showPage = bridge.getClass().getMethod("showPage", String.class);
        showPage.setAccessible(true);
        showPage.invoke(bridge, "page-3");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkPageFactory);
        WebView page = StubServer.current(activity).getView().findViewById(R.id.webView);
        assertEquals("https://intra.pelsatix.example/news", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aChangedTopPageSettingIsTheOneReadBack() throws Exception {
        MainActivity activity = StubServer.signIn("paula", "paula-pass1");
        WebViewTopPageStore store = activity.getApiClient().getComponent(WebViewTopPageStore.class);
        ObjectMapper json = new ObjectMapper();
        store.saveSetting(json.readValue("{\"isPortalFormat\": true, \"bannerId\": \"spring\"}", WebViewSetting.class));
        store.saveSetting(json.readValue("{\"isPortalFormat\": false, \"bannerId\": \"summer\"}", WebViewSetting.class));
        assertEquals("summer", store.loadSetting().getValue());
        assertFalse(store.loadSetting().isValid());
    }
}
