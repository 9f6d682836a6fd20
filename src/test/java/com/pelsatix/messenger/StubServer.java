package com.pelsatix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.login.LoginFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper. Starts the stand-in server of stubs/server (built by `mvn -f stubs/server/pom.xml package`) once
 * for the test run, on free ports of this machine, and trusts its certificate; and runs the app's
 * main looper until a condition holds.
 */
public final class StubServer {

    private static final String JAR = System.getProperty("stub.jar", "stubs/server/target/stub-server-1.0.jar");

    private StubServer() {
    }

    /**
     * The address the user enters at login. The port is kept in a system property, which the
     * test classes' separate class loaders share.
     */
    public static synchronized String restUri() throws IOException, InterruptedException {
        if (System.getProperty("stub.httpPort") == null) {
            start();
        }
        return "http://localhost:" + System.getProperty("stub.httpPort");
    }

    private static void start() throws IOException, InterruptedException {
        if (!new File(JAR).isFile()) {
            throw new IllegalStateException(JAR + " is missing: run mvn -f stubs/server/pom.xml package first");
        }
        int httpPort = freePort();
        int xmppPort = freePort();
        File trustStore = File.createTempFile("stub-trust", ".jks");
        trustStore.delete();
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", JAR,
                "httpPort=" + httpPort, "xmppPort=" + xmppPort, "truststore=" + trustStore.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!(answers(httpPort) && answers(xmppPort) && trustStore.isFile())) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("The stand-in server did not start: see stub-server.log in " + System.getProperty("java.io.tmpdir"));
            }
            Thread.sleep(200);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("stub.xmppPort", String.valueOf(xmppPort));
        System.setProperty("stub.httpPort", String.valueOf(httpPort));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the app and signs in through the login screen as the given user of
     * stubs/server/data.json; the first sign-in asks for a new PIN (1234), which is entered twice.
     * Returns once the talk list is on screen.
     */
    public static MainActivity signIn(String user, String password) throws IOException, InterruptedException {
        forgetTaps();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The phone's id, registered in data.json for the users whose server asks for registered phones.
        activity.getAppPreferences().setDeviceId(user + "-phone");
        waitFor(() -> current(activity) instanceof LoginFragment);
        ((EditText) activity.findViewById(R.id.editTextHttpHostUri)).setText(restUri());
        tap(activity, R.id.buttonCheckServer);
        waitFor(() -> activity.findViewById(R.id.editTextUsername).isShown());
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        tap(activity, R.id.buttonLogin);

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> current(activity) instanceof PinFragment);
        enterPin(activity);
        // The confirmation stage slides in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        enterPin(activity);
        waitFor(() -> current(activity) instanceof TalkListFragment);
        // Lets the first talk rows be drawn (they load their avatars): rows still to be drawn when
        // a test ends would be drawn in the next test's set-up, where this app is gone.
        RecyclerView talks = activity.findViewById(R.id.recyclerView);
        for (long end = System.currentTimeMillis() + 5000; talks.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return activity;
    }

    /**
     * Taps a view after a second has passed: a second tap within half a second of the one before is
     * taken for a double tap and dropped.
     */
    public static void tap(MainActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    public static void enterPin(MainActivity activity) {
        for (int id : new int[]{R.id.numberbutton_1, R.id.numberbutton_2, R.id.numberbutton_3, R.id.numberbutton_4}) {
            activity.findViewById(id).performClick();
        }
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    /**
     * Runs the main looper until the condition holds, for 60 s at most.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Opens the settings from the drawer and taps the row titled titleRes, scrolling it into view.
     */
    public static void openSetting(MainActivity activity, int titleRes) throws InterruptedException {
        tap(activity, R.id.drawerSettings);
        waitFor(() -> activity.findViewById(R.id.settingList) != null);
        android.widget.ListView list = activity.findViewById(R.id.settingList);
        int[] row = {0};
        waitFor(() -> {
            list.setSelection(row[0]++ % Math.max(1, list.getCount()));
            return list.findViewWithTag(titleRes) != null;
        });
        ((View) list.findViewWithTag(titleRes).getParent()).performClick();
    }

    /**
     * Taps the talk list's row named name, scrolling it into view first, as a user would.
     */
    public static void openTalk(MainActivity activity, String name) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View[] found = new View[1];
        // The list may still be loading the talk: look again until it is there.
        waitFor(() -> (found[0] = talkRow(list, name)) != null);
        if (found[0] == null) {
            throw new AssertionError("No talk named " + name);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        found[0].findViewById(R.id.rowTalk).performClick();
    }

    /** The talk list's row named name, scrolled into view, or null. */
    public static View talkRow(RecyclerView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && name.contentEquals(((TextView) row.itemView.findViewById(R.id.rowTalkName)).getText())) {
                return row.itemView;
            }
        }
        return null;
    }

    /**
     * Signs user of stubs/server/data.json in elsewhere, through the app's own connection class.
     */
    public static XmppConnectionManager connectAs(String user) throws Exception {
        XmppConnectionManager connection = new XmppConnectionManager();
        connection.connect("localhost", Integer.parseInt(System.getProperty("stub.xmppPort")), 60);
        connection.login(user, "localhost", "test", user + "-pass1");
        return connection;
    }

    /**
     * Signs user in elsewhere, through the app's own connection class, and sends body to the user
     * to as the app sends a text. Returns the connection, to be closed by the caller.
     */
    public static XmppConnectionManager sendAs(String user, String to, String body) throws Exception {
        XmppConnectionManager connection = connectAs(user);
        Message message = new Message(JidCreate.from(to + "@localhost"), Message.Type.chat);
        message.setBody(body);
        message.addExtension(new MimeTypeExtension(MimeTypeUtils.MimeType.TEXT_PLAIN.getValue()));
        connection.sendMessage(message);
        return connection;
    }

    /**
     * The text view of the message reading body in the talk or room on screen, scrolled into view, or null.
     */
    public static TextView messageText(MainActivity activity, String body) {
        RecyclerView messages = current(activity).getView().findViewById(R.id.recyclerView);
        for (int i = 0; messages.getAdapter() != null && i < messages.getAdapter().getItemCount(); i++) {
            messages.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = messages.findViewHolderForAdapterPosition(i);
            TextView text = row == null ? null : row.itemView.findViewById(R.id.rowMessageText);
            if (text != null && body.contentEquals(text.getText())) {
                return text;
            }
        }
        return null;
    }

    /**
     * Taps the translate button of the message reading body once it shows, and returns the
     * translation its row then shows.
     */
    public static String translate(MainActivity activity, String body) throws InterruptedException {
        waitFor(() -> messageText(activity, body) != null && translateButton(activity, body).isShown());
        if (!translateButton(activity, body).isShown()) {
            throw new AssertionError("No translate button on " + body);
        }
        translateButton(activity, body).performClick();
        waitFor(() -> translation(activity, body).length() > 0);
        return translation(activity, body).getText().toString();
    }

    private static View translateButton(MainActivity activity, String body) {
        View row = messageText(activity, body);
        while (row.findViewById(R.id.rowTranslationButton) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.rowTranslationButton);
    }

    private static TextView translation(MainActivity activity, String body) {
        return ((View) translateButton(activity, body).getParent()).findViewById(R.id.rowTranslationText);
    }

    /**
     * Picks a menu item after a second has passed (see tap).
     */
    public static void clickMenu(MainActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(id);
    }

    /**
     * Taps the row showing each text in turn (tree nodes down to a person, a list row) once it is on
     * screen.
     */
    public static void tapText(MainActivity activity, String... texts) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        for (String text : texts) {
            waitFor(() -> findText(decor, text) != null);
            View row = findText(decor, text);
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
        }
    }

    /**
     * The shown text view under view reading text, or null.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Forgets the taps of the test before: Robolectric keeps the app's static fields from test to
     * test while its clock starts again, so ClickGuard could drop a first tap.
     */
    private static void forgetTaps() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.pelsatix.messenger.view.helper.ClickGuard.class, "lastClick", Long.MIN_VALUE / 2);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.pelsatix.messenger.view.helper.ClickGuard.class, "lastAltClick", Long.MIN_VALUE / 2);
    }
}
