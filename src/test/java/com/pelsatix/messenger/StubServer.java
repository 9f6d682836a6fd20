package com.pelsatix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.view.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server of stubs/server (built by `mvn -f stubs/server/pom.xml package`) once
 * for the test run, on free ports of this machine, and trusts its certificate; and runs the app's
 * main looper until a condition holds.
 */
public final class StubServer {

    private static final String JAR = "stubs/server/target/stub-server-1.0.jar";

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
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!(answers(httpPort) && answers(xmppPort) && trustStore.isFile())) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("The stand-in server did not start: see target/stub-server.log");
            }
            Thread.sleep(200);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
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

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    /**
     * Runs the main looper until the condition holds, for 30 s at most.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
