package com.pelsatix.messenger.view.talklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.dao.SyncRecord;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TalkListFragmentTest {

    @Test
    public void signedInUserSeesHerTalksFromTheServer() throws Exception {
        TalkListFragment list = (TalkListFragment) StubServer.current(StubServer.signIn("alice", "alice-pass1"));
        List<String> talks = Arrays.asList("Bob Brown", "Carol Chen", "Project Room");
        StubServer.waitFor(() -> names(list).containsAll(talks));
        assertTrue(names(list).containsAll(talks));
    }

    @Test
    public void serviceLinkOpensTheServicePageWithItsKey() throws Exception {
        MainActivity activity = StubServer.signIn("lena", "lena-pass1");
        // As when the link is tapped in a message.
        activity.onLinkClicked("lm://lom/benefits/2027");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof WebPageFragment);
        // The page is the server's service sign-in page (data.json's lomSetting) with the link's key.
        WebView page = activity.findViewById(R.id.webView);
        assertEquals("https://localhost/lom/signin&benefits/2027", shadowOf(page).getLastLoadedUrl());
    }

    private static List<String> names(TalkListFragment list) {
        List<SyncRecord> rows = list.talkAdapter.talks;
        return rows == null ? Arrays.asList() : rows.stream().map(SyncRecord::getPath).collect(Collectors.toList());
    }
}
