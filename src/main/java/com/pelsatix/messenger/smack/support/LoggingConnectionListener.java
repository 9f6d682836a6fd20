/*
 * Connection listener whose logger uses a tag chosen by the caller. Only the connection-created
 * callback logs anything; the other four callbacks do nothing.
 */
package com.pelsatix.messenger.smack.support;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import com.pelsatix.messenger.util.TaggedLogger;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public final class LoggingConnectionListener implements ConnectionCreationListener, ConnectionListener {

    private final TaggedLogger logger;

    /**
     * A null tag is rejected before any logger is created.
     */
    public LoggingConnectionListener(String tag) {
        checkNotNull(tag, "tag");
        logger = TaggedLogger.forTag(tag);
    }

    @Override
    public void connectionCreated(XMPPConnection connection) {
        logger.debug("connectionCreated");
    }

    /**
     * Left empty, so authentication, connect and close events produce no output from this
     * listener.
     */
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
    }

    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
    }
}
