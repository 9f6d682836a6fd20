/*
 * Tests the portal form of the web pages screen: a page loaded from an app-asset address that
 * talks to the app through a JavaScript bridge and javascript: URLs. One test calls the bridge's
 * showPage as the page would and checks that the chosen page opens with its home URL. Another
 * finishes the portal load and decodes the script holding the page list, and checks the banner
 * string. A third answers the page's confirm dialog both ways, and the last checks that the
 * top-page store reads back the last saved setting. openPortal and press hold the steps the tests
 * share.
 */
package com.pelsatix.messenger.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.model.UrlMetadata;
import com.pelsatix.messenger.repository.UrlMetadataStore;
import com.pelsatix.messenger.repository.WebViewTopPageStore;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.service.ResourceService;
import com.pelsatix.messenger.rest.json.Response.WebViewSetting;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WebViewPortalFragmentTest {

    @Test
    public void aPageChosenOnThePortalOpensWithItsHomeUrl() throws Exception {
        MainActivity activity = StubServer.signIn("paula", "paula-pass1");
        WebView portal = openPortal(activity);
        // The portal is loaded from an app-asset address, not from the server's web page URL.
        assertTrue(shadowOf(portal).getLastLoadedUrl().startsWith("https://appassets.androidplatform.net/assets/"));

        // The portal page calls the bridge when the user picks a page.
        Object bridge = shadowOf(portal).getJavascriptInterface("android");
        // The bridge's class is known only at run time, so showPage is reached by reflection.
        // setAccessible lets the call through even when that class is not public.
        Method showPage = bridge.getClass().getMethod("showPage", String.class);
        showPage.setAccessible(true);
        showPage.invoke(bridge, "page-3");
        // The chosen page becomes the current screen.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkPageFactory);
        // The WebView is looked up in the new screen's own view rather than through the activity,
        // so it cannot match another view with the same id.
        WebView page = StubServer.current(activity).getView().findViewById(R.id.webView);
        assertEquals("https://intra.pelsatix.example/news", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theLoadedPortalGetsThePageTitlesAndTheBannerAsScriptStrings() throws Exception {
        MainActivity activity = StubServer.signIn("paula", "paula-pass1");
        // The banner of the portal setting is in the resource cache, so no download is needed.
        String bannerUri = activity.getApiClient().getRestClientAware(ResourceService.class)
                .buildRestUri(APIVersion.V1, "resource/banner-1").build().toUriString();
        // 300 bytes encode to 400 Base64 characters (300 / 3 × 4, with no padding), which is the
        // length asserted below.
        UrlMetadata banner = new UrlMetadata(bannerUri, new Date());
        banner.setImage(new byte[300]);
        activity.getApiClient().getComponent(UrlMetadataStore.class).saveMetadata(banner);
        WebView portal = openPortal(activity);

        // onPageFinished is called by hand because Robolectric's WebView runs no page load. The
        // app's client then loads a javascript: URL, which becomes the last loaded URL read next.
        shadowOf(portal).getWebViewClient().onPageFinished(portal, shadowOf(portal).getLastLoadedUrl());
        // The page list is one script string holding JSON; the page's title has a quote in it.
        String script = shadowOf(portal).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:window.check(") && script.endsWith(")"));
        ObjectMapper json = new ObjectMapper();
        // The argument of window.check is a JSON string literal whose content is itself JSON, so
        // it is parsed twice. It is first read as a String, then as a tree whose element 0 is the
        // first page.
        String pages = json.readValue(script.substring("javascript:window.check(".length(), script.length() - 1), String.class);
        JsonNode page = json.readTree(pages).get(0);
        assertEquals("page-3", page.get("linkPageId").asText());
        assertEquals("Today's News", page.get("title").asText());
        // The banner goes into a script string too, so its encoding has no line breaks.
        WebViewPortalFragment fragment = (WebViewPortalFragment) StubServer.current(activity);
        // bannerData is private and read by reflection. It may be filled after the page finishes,
        // hence the wait.
        StubServer.waitFor(() -> ReflectionHelpers.getField(fragment, "bannerData") != null);
        String bannerData = ReflectionHelpers.getField(fragment, "bannerData");
        assertEquals(400, bannerData.length());
        assertFalse(bannerData.contains("\n"));
    }

    @Test
    public void aConfirmationOfThePortalAnswersTheButtonPressed() throws Exception {
        MainActivity activity = StubServer.signIn("paula", "paula-pass1");
        WebView portal = openPortal(activity);
        // A one-element array lets the receiver lambda write the result, since captured locals
        // must be effectively final.
        boolean[] confirmed = new boolean[1];
        // The receiver records getResult(), which for a JsResult is true after confirm and false
        // after cancel.
        JsResult ok = new JsResult(done -> confirmed[0] = done.getResult());
        press(portal, ok, WhichButton.POSITIVE);
        assertTrue(confirmed[0]);
        assertFalse(shadowOf(ok).wasCancelled());

        // Resetting first makes the later false check depend on the cancel alone.
        confirmed[0] = false;
        JsResult cancel = new JsResult(done -> confirmed[0] = done.getResult());
        press(portal, cancel, WhichButton.NEGATIVE);
        assertTrue(shadowOf(cancel).wasCancelled());
        assertFalse(confirmed[0]);
    }

    /**
     * Opens the drawer, waits for its web pages entry to become visible, taps it, and waits for
     * the portal screen. It returns the WebView found through the activity.
     */
    private static WebView openPortal(MainActivity activity) throws InterruptedException {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        StubServer.waitFor(() -> activity.findViewById(R.id.drawerWebView).getVisibility() == View.VISIBLE);
        StubServer.tap(activity, R.id.drawerWebView);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebViewPortalFragment);
        return activity.findViewById(R.id.webView);
    }

    /** The page asks for a confirmation and the user presses one of its buttons. */
    private static void press(WebView portal, JsResult result, WhichButton which) throws InterruptedException {
        // onJsConfirm is called directly on the installed chrome client, since no script runs in
        // this WebView.
        shadowOf(portal).getWebChromeClient().onJsConfirm(portal, "https://appassets.androidplatform.net/", "Open the page?", result);
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(dialog, which).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aChangedTopPageSettingIsTheOneReadBack() throws Exception {
        MainActivity activity = StubServer.signIn("paula", "paula-pass1");
        WebViewTopPageStore store = activity.getApiClient().getComponent(WebViewTopPageStore.class);
        ObjectMapper json = new ObjectMapper();
        // Saving twice checks that the store keeps the last setting, not the first.
        store.saveSetting(json.readValue("{\"isPortalFormat\": true, \"bannerId\": \"spring\"}", WebViewSetting.class));
        store.saveSetting(json.readValue("{\"isPortalFormat\": false, \"bannerId\": \"summer\"}", WebViewSetting.class));
        assertEquals("summer", store.loadSetting().getValue());
        assertFalse(store.loadSetting().isValid());
    }
}
