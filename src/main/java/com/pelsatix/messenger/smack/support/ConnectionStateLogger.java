/*
 * Smack connection listener that writes one debug line per connection event, including the
 * exception when a connection closes on error. It holds no per-connection state, so the shared
 * instance can be registered on several connections.
 */
package com.pelsatix.messenger.smack.support;

import com.pelsatix.messenger.util.TaggedLogger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public final class ConnectionStateLogger implements ConnectionListener {

    private static final TaggedLogger logger = TaggedLogger.forClass(ConnectionStateLogger.class);

    /**
     * Shared instance; the class still has the implicit public constructor.
     */
    public static final ConnectionStateLogger instance = new ConnectionStateLogger();

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        logger.debug("authenticated");
    }

    @Override
    public void connected(XMPPConnection connection) {
        logger.debug("connected");
    }

    @Override
    public void connectionClosed() {
        logger.debug("connectionClosed");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        logger.debug("connectionClosedOnError", e);
    }
}
