/*
 * Runs one daemon thread that keeps trying to reconnect a dropped connection until it is connected
 * again or stopReconnection is called. Each round waits out a delay one second at a time and
 * reports the seconds left. It then calls connect and reports either success or the error to the
 * listener. The delay grows with the number of rounds and is scaled from a base picked once per
 * manager.
 */
package com.pelsatix.messenger.smack;

import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.Random;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * HOW  To use ReconnectionManager
 * first , the parameter of constructor is connection and ReconnectionListener
 * second , invoke startReconnection(). the first reconnection attempt is made after
 * 5-15seconds.
 * third , if the connection is reestablish ,the reconnection will invoke ReconnectionListener.onReconnected,
 * failed, invoke ReconnectionListener.onReconnectionError
 */
final class ReconnectionManager {

    interface ReconnectionListener {

        void onReconnectionTick(int remaining);

        void onReconnectionError(Exception e);

        void onReconnected();
    }

    private static final TaggedLogger LOG = TaggedLogger.forClass(ReconnectionManager.class);

    /**
     * nextInt(11) gives 0 to 10, so the base picked for this instance is 5 to 15 seconds.
     */
    private final int baseDelaySeconds = new Random().nextInt(11) + 5;

    private final AbstractXMPPConnection connection;

    private Thread reconnectionThread;

    /**
     * Volatile because stopReconnection sets it from another thread while the reconnection thread
     * reads it in every loop check.
     */
    private volatile boolean stopped;

    private final ReconnectionListener listener;

    ReconnectionManager(AbstractXMPPConnection connection, ReconnectionListener listener) {
        ArgumentValidator.checkNotNull(connection, "connection");
        this.connection = connection;
        this.listener = listener;
    }

    private boolean shouldReconnect() {
        return !connection.isConnected() && !stopped;
    }

    private void notifyReconnected() {
        if (listener != null) {
            listener.onReconnected();
        }
    }

    private boolean isReconnectionRunning() {
        return reconnectionThread != null && reconnectionThread.isAlive();
    }

    /**
     * Synchronized together with the running check, so two calls cannot start two threads. A call
     * made while a thread is alive does nothing and leaves stopped as it is.
     */
    synchronized void startReconnection() {
        if (isReconnectionRunning()) {
            return;
        }
        stopped = false;
        reconnectionThread = new Thread() {

            private int attempts = 0;

            // Rounds 1 to 7 use the base, rounds 8 to 13 use six times it, and from round 14 on it
            // is thirty times the base. With a base of 10 that is 10 s, then 60 s, then 300 s.
            private int nextDelaySeconds() {
                attempts++;
                if (attempts > 13)
                    return baseDelaySeconds * 6 * 5;   // between 2.5 and 7.5 minutes
                if (attempts > 7)
                    return baseDelaySeconds * 6;       // between 30 and 90 seconds
                return baseDelaySeconds;                // between 5 and 15 seconds
            }

            @Override
            public void run() {
                while (shouldReconnect()) {
                    int remaining = nextDelaySeconds();
                    // Sleeps one second per step and reports the seconds left after each sleep, so
                    // a base of 5 reports 4, 3, 2, 1, 0. A restored connection or a stop is
                    // noticed within about a second.
                    while (shouldReconnect() && remaining > 0) {
                        try {
                            Thread.sleep(1000);
                            remaining--;
                            notifyReconnectionTick(remaining);
                        } catch (InterruptedException e) {
                            LOG.warn("Sleeping thread interrupted");
                            notifyReconnectionError(e);
                        }
                    }
                    try {
                        // Checked again because the wait may have ended through a stop or through
                        // a connection made elsewhere.
                        if (shouldReconnect()) {
                            connection.connect();
                            notifyReconnected();
                        }
                    } catch (Exception e) {
                        notifyReconnectionError(e);
                    }
                }
                LOG.debug("Reconnection thread finished");
            }
        };
        reconnectionThread.setName("LM" + " " + "Xmpp Reconnection Manager");
        reconnectionThread.setDaemon(true);
        reconnectionThread.start();
        LOG.debug("Reconnection thread started");
    }

    void stopReconnection() {
        stopped = true;
    }

    private void notifyReconnectionError(Exception e) {
        if (listener != null) {
            listener.onReconnectionError(e);
        }
    }

    private void notifyReconnectionTick(int remaining) {
        if (listener != null) {
            listener.onReconnectionTick(remaining);
        }
    }
}
