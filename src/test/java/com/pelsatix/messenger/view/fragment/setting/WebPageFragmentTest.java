package com.pelsatix.messenger.view.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {

    @Test
    public void theCopyrightRowShowsTheBundledNotices() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.description_copyright);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebPageFragment);

        WebView page = StubServer.current(activity).getView().findViewById(R.id.webView);
        // Robolectric's shadow records the last URL the WebView was asked to load, so the asset
        // address is checked without rendering anything.
        assertEquals("file:///android_asset/copyrights.html", shadowOf(page).getLastLoadedUrl());
        // Reading the asset directly confirms the file is packaged with the expected notice;
        // try-with-resources closes the stream.
        try (InputStream notices = activity.getAssets().open("copyrights.html")) {
            assertTrue(new String(notices.readAllBytes()).contains("org.igniterealtime.smack"));
        }
    }
}
