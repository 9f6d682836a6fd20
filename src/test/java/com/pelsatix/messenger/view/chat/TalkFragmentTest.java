/*
 * Runs one-to-one talks end to end against the stub server. The cases are sent text reaching
 * another connection, tap-to-translate on received text, the push menu items, opening a talk the
 * other side started, link previews from a local HTTP server, and sending a picked video. The
 * other accounts connect through the app's XmppConnectionManager via StubServer. Their stanza
 * listeners fill thread-safe lists that the polled conditions read. Each test that opens such a
 * connection disconnects it near its end.
 */
package com.pelsatix.messenger.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TalkFragmentTest {

    @Test
    public void aMessageToBobIsAcceptedAndReachesBob() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        // Bob is signed in elsewhere, through the app's own connection class.
        List<String> bobReceived = new CopyOnWriteArrayList<>();
        XmppConnectionManager bob = StubServer.connectAs("bob");
        // Only CHAT-type messages pass the filter, so the cast to Message in the listener holds.
        bob.addStanzaListener(stanza -> bobReceived.add(((Message) stanza).getBody()), MessageTypeFilter.CHAT);

        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        ((EditText) activity.findViewById(R.id.textViewInputSucMessage)).setText("Hello from the test");
        StubServer.tap(activity, R.id.buttonSendSucMessage);

        // Long presses on a message open only once the server has accepted it.
        StubServer.waitFor(() -> StubServer.messageText(activity, "Hello from the test") != null
                && StubServer.messageText(activity, "Hello from the test").isLongClickable()
                && bobReceived.contains("Hello from the test"));
        assertTrue(StubServer.messageText(activity, "Hello from the test").isLongClickable());
        assertTrue(bobReceived.contains("Hello from the test"));
        bob.disconnect();
    }

    @Test
    public void aMessageInAnotherLanguageIsTranslatedOnTap() throws Exception {
        // Tara's server offers translation; Dave wrote to her in Japanese, and writes again while
        // the talk is open.
        MainActivity activity = StubServer.signIn("tara", "tara-pass1");
        StubServer.openTalk(activity, "Dave Davis");
        String body = "明日の会議は十時からです。";
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        // The expected translation is the original body with "[en] " in front of it.
        assertEquals("[en] " + body, StubServer.translate(activity, body));

        String live = "書類は金曜日までにお願いします。";
        // sendAs hands back the sending connection, which the test keeps only so that it can
        // disconnect it at the end.
        XmppConnectionManager dave = StubServer.sendAs("dave", "tara", live);
        // The same check on a message that arrived while the talk was open shows that live
        // messages also reach the tap-to-translate path.
        assertEquals("[en] " + live, StubServer.translate(activity, live));
        dave.disconnect();
    }

    @Test
    public void aTalkWhosePushTheServerTurnedOffOffersToTurnItOn() throws Exception {
        // Tara's talk with Dave has push off and a sound setting beside it on the server.
        MainActivity activity = StubServer.signIn("tara", "tara-pass1");
        StubServer.openTalk(activity, "Dave Davis");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        // Running a second of main-looper time lets work scheduled that far ahead finish before
        // the options menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // With push off on the server, only the item that turns push on is visible.
        assertTrue(menu.findItem(R.id.menuPushOn).isVisible());
        assertFalse(menu.findItem(R.id.menuPushOff).isVisible());
    }

    @Test
    public void aUserWithoutStoredSettingsOpensTheTalkAliceStarted() throws Exception {
        MainActivity activity = StubServer.signIn("dave", "dave-pass1");
        // The message is sent before the talk is opened, so the talk opened below must show a
        // message that already exists.
        XmppConnectionManager alice = StubServer.sendAs("alice", "dave", "Welcome aboard, Dave");

        StubServer.openTalk(activity, "Alice Abe");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment
                && StubServer.messageText(activity, "Welcome aboard, Dave") != null);
        assertNotNull(StubServer.messageText(activity, "Welcome aboard, Dave"));
        alice.disconnect();
    }

    @Test
    public void aLinkInAMessageShowsThePagesPreview() throws Exception {
        // The linked page, served on this machine: its title and site name make the preview, and
        // its image lies beside it.
        byte[] page = ("<html><head><meta property=\"og:title\" content=\"Spring timetable\">"
                + "<meta property=\"og:image\" content=\"spring.png\">"
                + "<meta property=\"og:site_name\" content=\"Rail notes\"></head><body></body></html>").getBytes(StandardCharsets.UTF_8);
        // These bytes are served for /rail/spring.png with an image/png type.
        byte[] image = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the link. A
        // backlog of 0 takes the default.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every requested path is recorded, so that the test can later see that the preview's
        // image was fetched.
        site.createContext("/rail/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            // Only the two known paths have a body. Any other path gets null and then a 404.
            byte[] answer = path.equals("/rail/timetable.html") ? page : path.equals("/rail/spring.png") ? image : null;
            // Every answer other than the page is labelled image/png, a 404 included.
            exchange.getResponseHeaders().set("Content-Type", answer == page ? "text/html; charset=utf-8" : "image/png");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // For a HEAD request or a 404 the length is -1, which the JDK server takes as no body.
            // Otherwise the exact length is declared before writing.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, head || answer == null ? -1 : answer.length);
            if (!head && answer != null) {
                exchange.getResponseBody().write(answer);
            }
            // Each exchange must be closed to finish its response.
            exchange.close();
        });
        site.start();
        // The URL depends on the port chosen at start, so it can only be built after the server
        // has started.
        String body = "Timetable: http://localhost:" + site.getAddress().getPort() + "/rail/timetable.html";
        // ines's server lets her see link previews.
        MainActivity activity = StubServer.signIn("ines", "ines-pass1");
        XmppConnectionManager bob = StubServer.sendAs("bob", "ines", body);

        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.messageText(activity, body) != null
                && StubServer.findText(activity.getWindow().getDecorView(), "Spring timetable") != null);
        assertNotNull(StubServer.findText(activity.getWindow().getDecorView(), "Spring timetable"));
        assertNotNull(StubServer.findText(activity.getWindow().getDecorView(), "Rail notes"));
        // The image fetch is polled for on its own, since it can come after the title and site
        // name are already showing.
        StubServer.waitFor(() -> asked.contains("/rail/spring.png"));
        // The list of requested paths is the failure message, which shows what was fetched
        // instead.
        assertTrue(asked.toString(), asked.contains("/rail/spring.png"));
        bob.disconnect();
        // stop(0) shuts the server down without waiting for open exchanges.
        site.stop(0);
    }

    @Test
    public void anAttachedVideoReachesAlice() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        // This URI is served by PreviewFragmentTest.Picked, which takes both the display name and
        // the type guess from harbour.mp4.
        Uri video = Uri.parse("content://picked/harbour.mp4");
        Robolectric.setupContentProvider(PreviewFragmentTest.Picked.class, "picked");
        // These few bytes are the only content the resolver returns for the video URI.
        shadowOf(activity.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> aliceReceived = new CopyOnWriteArrayList<>();
        XmppConnectionManager alice = StubServer.connectAs("alice");
        // Whole stanzas are recorded as XML, because the file name is searched for anywhere in the
        // message and not only in its body.
        alice.addStanzaListener(stanza -> aliceReceived.add(stanza.toXML(null).toString()), MessageTypeFilter.CHAT);

        StubServer.openTalk(activity, "Alice Abe");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        StubServer.tap(activity, R.id.buttonSelectGallery);
        StubServer.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(video));
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();

        // A received message that mentions harbour.mp4 is taken as the sign that the video was
        // sent.
        StubServer.waitFor(() -> aliceReceived.stream().anyMatch(m -> m.contains("harbour.mp4")));
        assertTrue(aliceReceived.stream().anyMatch(m -> m.contains("harbour.mp4")));
        alice.disconnect();
    }
}
