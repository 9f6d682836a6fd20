/*
 * Opens the "Office move survey" questionnaire and checks that its web view loads the bundled
 * questionnaire page with the questionnaire id, the client's access token and the REST server URI
 * in its query. It then feeds the web chrome client a JS alert carrying the close-window marker
 * and a message. The alert must be confirmed, a dialog must show the message, and its positive
 * button must lead back to the questionnaire list.
 */
package com.pelsatix.messenger.view.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireFragmentTest {

    @Test
    public void answeringClosesThePageWithItsMessage() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        activity.showFragment(QuestionnaireListFragment.getSession());
        StubServer.waitFor(() -> activity.findViewById(R.id.rowQuestionnaireTitle) != null);
        // One simulated second lets pending main-thread work settle before the title is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StubServer.tapText(activity, "Office move survey");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof QuestionnaireFragment);

        WebView webView = activity.findViewById(R.id.webView);
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/android_asset/questionnaire-client/index.html", url.getPath());
        assertEquals("q-1", url.getQueryParameter("questionnaireId"));
        // Checked for non-null first, so the token comparison below cannot pass with both sides
        // null.
        assertNotNull(activity.getApiClient().getAccessToken());
        assertEquals(activity.getApiClient().getAccessToken(), url.getQueryParameter("token"));
        assertEquals(StubServer.restUri(), url.getQueryParameter("server"));
        // Opening and closing the asset shows that the page loaded is present in the app's assets.
        activity.getAssets().open("questionnaire-client/index.html").close();

        // A one-element array lets the lambda record the JsResult outcome.
        boolean[] confirmed = {false};
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, url.toString(), "@closeWindow::Thank you for your answers.",
                new JsResult(result -> confirmed[0] = result.getResult()));
        assertTrue(confirmed[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows only the text after the "@closeWindow::" prefix.
        assertEquals("Thank you for your answers.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof QuestionnaireListFragment);
        assertTrue(StubServer.current(activity) instanceof QuestionnaireListFragment);
    }
}
