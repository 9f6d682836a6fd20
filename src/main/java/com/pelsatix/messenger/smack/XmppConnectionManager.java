/*
 * Owns one ParsingConnection and wraps it as an XmppSession. connect builds a TLS-required
 * connection, creates its ReconnectionManager and sets up pinging; login authenticates with a jid
 * built from its parts; sendMessage and sendIq send through it. Access to the connection and jid
 * mostly goes through lock, while each listener list is guarded by its own monitor. Smack
 * connection events, reconnection progress and ping failures arrive through the listener
 * interfaces this class implements and are passed on to the registered ConnectionEventListener and
 * PingFailureListener objects. A close on error starts reconnection, and disconnect and
 * disconnectIfConnected stop it.
 */
package com.pelsatix.messenger.smack;

import android.os.Debug;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.PingManagerNotRegisteredException;
import com.pelsatix.messenger.service.RoomVersionMismatchException;
import com.pelsatix.messenger.smack.service.AlreadyCanceledException;
import com.pelsatix.messenger.smack.service.AlreadyParticipatedException;
import com.pelsatix.messenger.smack.service.AlreadyWithdrawnException;
import com.pelsatix.messenger.smack.service.BroadcastNotFoundException;
import com.pelsatix.messenger.smack.service.NotAuthorizedException;
import com.pelsatix.messenger.smack.service.RoomNotFoundException;
import com.pelsatix.messenger.smack.service.XmppSession;
import com.pelsatix.messenger.smack.support.ConnectionStateLogger;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.parts.Resourcepart;

public final class XmppConnectionManager implements ReconnectionManager.ReconnectionListener, ConnectionListener, PingFailedListener, XmppSession {

    public interface ReadyListener {

        void onReady();
    }

    private static final TaggedLogger LOG = TaggedLogger.forClass(XmppConnectionManager.class);

    /**
     * All three timeouts are in milliseconds: connecting, Smack's own reply wait, and the wait in
     * sendIq for a matching stanza.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private static final int REPLY_TIMEOUT_MS = 10000;

    private static final int STANZA_TIMEOUT_MS = 10000;

    private static final int DEFAULT_PING_INTERVAL_SECONDS = 60;

    /**
     * Guards connection and jid in the public methods, and the whole setup in connect.
     */
    private final Object lock = new Object();
    private ParsingConnection connection;
    private String jid;
    private PingManager pingManager;
    private ReconnectionManager reconnectionManager;
    private final List<ConnectionEventListener> connectionListeners = new LinkedList<>();
    private final List<PingFailureListener> pingListeners = new LinkedList<>();
    /**
     * Static, so it applies to every manager. connect copies it into the global
     * SmackConfiguration.DEBUG and adds a state logger when it is true.
     */
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Precondition for the methods that use the connection. It throws
     * XmppConnectionNotFoundException until connect has created a connection, and again after
     * disconnect clears it.
     */
    private void assertConnected() {
        if (connection == null) {
            throw new XmppConnectionNotFoundException();
        }
    }

    /**
     * Builds the TLS context given to each new connection, with XmppTrustManager.INSTANCE as its
     * only trust manager. Either checked exception from getInstance or init becomes an unchecked
     * XmppSslException.
     */
    private static SSLContext createTlsContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{XmppTrustManager.INSTANCE}, null);
            return context;
        } catch (NoSuchAlgorithmException e) {
            throw new XmppSslException(e);
        } catch (KeyManagementException e) {
            throw new XmppSslException(e);
        }
    }

    /**
     * Listeners are called while the list's monitor is held, so a listener added from another
     * thread waits until the loop ends.
     */
    private void notifyConnected() {
        synchronized (connectionListeners) {
            for (ConnectionEventListener listener : connectionListeners) {
                listener.onConnected();
            }
        }
    }

    private void notifyConnectionClosed() {
        synchronized (connectionListeners) {
            for (ConnectionEventListener listener : connectionListeners) {
                listener.onConnectionClosed();
            }
        }
    }

    private void notifyReconnected() {
        synchronized (connectionListeners) {
            for (ConnectionEventListener listener : connectionListeners) {
                listener.onReconnected();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // ReconnectionManager.ReconnectionListener
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReconnectionTick(int remaining) {
        // The three ReconnectionListener callbacks run on the reconnection thread and pass each
        // event on to every ConnectionEventListener.
        notifyReconnectionTick(remaining);
    }

    @Override
    public void onReconnectionError(Exception e) {
        notifyReconnectionError(e);
    }

    @Override
    public void onReconnected() {
        notifyReconnected();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // PublicMethods
    ////////////////////////////////////////////////////////////////////////////////////////////

    public String getJid() {
        synchronized (lock) {
            return jid;
        }
    }

    @Override
    public String getCurrentJid() {
        return getJid();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // ConnectionListener
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void connected(XMPPConnection connection) {
        notifyConnected();
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {

    }

    @Override
    public void connectionClosed() {
        notifyConnectionClosed();
    }

    /**
     * A close on error, unlike a normal close, starts the reconnection thread once the listeners
     * have heard of it. reconnectionManager exists here because connect creates it before
     * connecting.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        notifyConnectionClosedOnError(e);
        reconnectionManager.startReconnection();
    }

    /**
     * True once connect has assigned the field, even if connecting then failed; disconnect is the
     * only place that sets it back to null.
     */
    public boolean hasConnection() {
        synchronized (lock) {
            return connection != null;
        }
    }

    public boolean isAuthenticated() {
        synchronized (lock) {
            if (connection == null) {
                return false;
            }
            return connection.isAuthenticated();
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            if (connection == null) {
                return false;
            }
            return connection.isConnected();
        }
    }

    /**
     * Stops reconnection first, so the thread cannot reconnect the connection being closed. Throws
     * NetworkDisconnectedException when there is no connection, or when the connection is not
     * connected, and in that case the field stays set. Otherwise disconnect errors are only logged
     * and the field is cleared.
     */
    public void disconnect() {
        synchronized (lock) {
            if (connection == null) {
                throw new NetworkDisconnectedException("No xmpp connection exists");
            }
            reconnectionManager.stopReconnection();
            if (!connection.isConnected()) {
                throw new NetworkDisconnectedException("Xmpp connection is disconnected");
            }
            try {
                connection.disconnect();
            } catch (Exception e) {
                LOG.error("Disconnecting xmpp connection failed.", e);
            } finally {
                connection = null;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // PingFailedListener
    ///////////////////////////////////////////////////////////////////////////////////////

    public void pingServer() throws SmackException {
        try {
            if (pingManager == null) {
                throw new PingManagerNotRegisteredException("PingManager was not registered");
            }
            pingManager.pingMyServer();
        } catch (SmackException e) {
            pingFailed();
            throw e;
        } catch (InterruptedException e) {
            LOG.error("Thread is interrupted.", e.getCause());
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Thread is interrupted.", e);
        }
    }

    public void removePingFailedListener() {
        if (pingManager != null) {
            pingManager.unregisterPingFailedListener(this);
        }
    }

    /**
     * Called by PingManager or by pingServer. It unregisters this manager first, so later failures
     * from the same PingManager reach no listener until connect registers again for a new
     * connection.
     */
    @Override
    public void pingFailed() {
        LOG.verbose("Failed to ping");
        removePingFailedListener();
        synchronized (pingListeners) {
            for (PingFailureListener listener : pingListeners) {
                listener.onPingFailed();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Notify methods
    ////////////////////////////////////////////////////////////////////////////////////////////

    private void notifyConnectionClosedOnError(Exception e) {
        synchronized (connectionListeners) {
            for (ConnectionEventListener listener : connectionListeners) {
                listener.onConnectionClosedOnError(e);
            }
        }
    }

    /**
     * No method removes listeners, and a listener added twice is called twice.
     */
    public void addConnectionListener(ConnectionEventListener connectionEventListener) {
        synchronized (connectionListeners) {
            connectionListeners.add(connectionEventListener);
        }
    }

    private void notifyReconnectionError(Exception e) {
        synchronized (connectionListeners) {
            for (ConnectionEventListener listener : connectionListeners) {
                listener.onReconnectionError(e);
            }
        }
    }

    public interface ConnectionEventListener {

        void onConnected();

        void onConnectionClosed();

        void onConnectionClosedOnError(Exception e);

        void onReconnectionTick(int remaining);

        void onReconnectionError(Exception e);

        void onReconnected();
    }

    public interface PingFailureListener {

        void onPingFailed();
    }

    /**
     * host serves as both the XMPP domain and the address, TLS is required, and no initial
     * presence is sent on login. A ConnectionException becomes NetworkDisconnectedException, and
     * an interrupt restores the flag and becomes InterruptedIOException. Other errors propagate.
     * Ping setup only happens after connecting succeeded.
     */
    public void connect(String host, int port, int pingIntervalSeconds) throws SmackException, IOException, XMPPException {
        ArgumentValidator.checkNotNull(host, "hostName");
        synchronized (lock) {
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
            builder.setXmppDomain(host);
            builder.setHost(host);
            builder.setPort(port);
            builder.setConnectTimeout(CONNECT_TIMEOUT_MS);
            builder.setCustomSSLContext(createTlsContext());
            builder.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            // The default Smack debugger is only enabled while a debugger is attached to the
            // process.
            if (Debug.isDebuggerConnected()) {
                builder.enableDefaultDebugger();
            }
            // Debug
            SmackConfiguration.DEBUG = debugEnabled;
            XmppProviders.registerAll();
            builder.setSendPresence(false);
            connection = new ParsingConnection(builder.build());
            // Created before connect so that connectionClosedOnError finds a manager for this
            // connection.
            reconnectionManager = new ReconnectionManager(connection, this);
            connection.setReplyTimeout(REPLY_TIMEOUT_MS);
            connection.addConnectionListener(this);
            // UNCHANGED leaves the from attribute of each outgoing stanza as the caller set it.
            connection.setFromMode(XMPPConnection.FromMode.UNCHANGED);
            if (debugEnabled) {
                connection.addConnectionListener(ConnectionStateLogger.instance);
            }
            try {
                connection.connect();
            } catch (SmackException.ConnectionException e) {
                throw new NetworkDisconnectedException("xmpp connect failed");
            } catch (InterruptedException e) {
                LOG.error("Thread is interrupted.", e.getCause());
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("xmpp connect interrupted");
            } catch (SmackException e) {
                throw e;
            }
            // Ping
            pingManager = PingManager.getInstanceFor(connection);
            // A non-positive interval falls back to 60 seconds: 0 gives 60, while 30 stays 30.
            pingManager.setPingInterval(pingIntervalSeconds > 0 ? pingIntervalSeconds : DEFAULT_PING_INTERVAL_SECONDS);
            pingManager.registerPingFailedListener(this);
        }
    }

    private void notifyReconnectionTick(int remaining) {
        synchronized (connectionListeners) {
            for (ConnectionEventListener listener : connectionListeners) {
                listener.onReconnectionTick(remaining);
            }
        }
    }

    /**
     * Unlike disconnect, this does not throw when there is nothing to close and does not clear the
     * field, so hasConnection stays true afterwards.
     */
    public void disconnectIfConnected() {
        synchronized (lock) {
            if (connection != null) {
                reconnectionManager.stopReconnection();
                connection.disconnect();
            }
        }
    }

    /**
     * Requires connect to have run first. The jid is stored before the attempt, so getJid returns
     * it even if login fails; user u on service d gives u@d. A NotConnectedException becomes
     * NetworkDisconnectedException, and an interrupt becomes InterruptedIOException.
     */
    public void login(String mail, String xmppServiceName, String resource, String password) throws XMPPException, SmackException, IOException {
        ArgumentValidator.checkNotNull(mail, "username");
        ArgumentValidator.checkNotNull(xmppServiceName, "domain");
        ArgumentValidator.checkNotNull(resource, "resource");
        ArgumentValidator.checkNotNull(password, "password");
        synchronized (lock) {
            jid = mail + "@" + xmppServiceName;
            Resourcepart r = Resourcepart.from(resource);
            try {
                connection.login(jid, password, r);
            } catch (SmackException.NotConnectedException e) {
                throw new NetworkDisconnectedException("xmpp login failed");
            } catch (InterruptedException e) {
                LOG.error("Thread is interrupted.", e.getCause());
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("xmpp login interrupted");
            } catch (SmackException e) {
                throw e;
            }
        }
    }

    /**
     * The listener is registered on the current connection only, so a later connect call starts
     * without it.
     */
    public void addStanzaListener(StanzaListener stanzaListener, StanzaFilter filter) {
        ArgumentValidator.checkNotNull(stanzaListener, "stanzaListener");
        ArgumentValidator.checkNotNull(filter, "stanzaFilter");
        synchronized (lock) {
            assertConnected();
            connection.addAsyncStanzaListener(stanzaListener, filter);
        }
    }

    /**
     * The callback is set on the current connection only. ParsingConnection passes failed message
     * stanzas to it only when it is a MucMessageService.ParseErrorHandler.
     */
    public void setParsingExceptionCallback(ParsingExceptionCallback callback) {
        ArgumentValidator.checkNotNull(callback, "callback");
        synchronized (lock) {
            assertConnected();
            connection.setParsingExceptionCallback(callback);
        }
    }

    public void addPingListener(PingFailureListener pingFailureListener) {
        ArgumentValidator.checkNotNull(pingFailureListener, "PingListener");
        synchronized (pingListeners) {
            pingListeners.add(pingFailureListener);
        }
    }

    /**
     * Sends without waiting for any reply. A lost connection becomes NetworkDisconnectedException,
     * and an interrupt restores the flag and becomes IllegalStateException.
     */
    @Override
    public void sendMessage(Message message) {
        ArgumentValidator.checkNotNull(message, "message");
        synchronized (lock) {
            assertConnected();
            try {
                connection.sendStanza(message);
            } catch (SmackException.NotConnectedException e) {
                throw new NetworkDisconnectedException("xmpp send failed");
            } catch (InterruptedException e) {
                LOG.error("Thread is interrupted.", e.getCause());
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Thread is interrupted.", e);
            }
        }
    }

    /**
     * A reply that is not of the request's class (an empty result, or an error without the query)
     * is handed back on the request itself, carrying the reply's error if it has one.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends IQ> T sendIq(T iq) {
        ArgumentValidator.checkNotNull(iq, "iq");
        synchronized (lock) {
            assertConnected();
            StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
            // The collector is created before sending, so a reply that arrives at once is still
            // caught; it matches by stanza id alone.
            StanzaCollector collector = connection.createStanzaCollector(filter);
            Stanza responsePacket = null;
            try {
                connection.sendStanza(iq);
                // Waits up to 10000 ms, and null means no reply came in that time.
                responsePacket = collector.nextResult(STANZA_TIMEOUT_MS);
                if (responsePacket == null) {
                    throw new XmppTimeoutException(STANZA_TIMEOUT_MS);
                }
                // An ErrorResultIQ stands for an error reply that ParsingConnection failed to
                // parse. throwErrorFor throws on every path, so nothing is returned for it.
                if (responsePacket instanceof ErrorContentProvider) {
                    throwErrorFor(((ErrorContentProvider) responsePacket).getContent());
                }
                if (!iq.getClass().isInstance(responsePacket)) {
                    iq.setError(responsePacket.getError());
                    return iq;
                }
            } catch (SmackException.NotConnectedException e) {
                throw new NetworkDisconnectedException("xmpp send failed");
            } catch (InterruptedException e) {
                LOG.error("Thread is interrupted.", e.getCause());
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Thread is interrupted.", e);
            } finally {
                // Otherwise the connection keeps the collector, and every IQ adds one more.
                collector.cancel();
            }
            // Reached only when the reply is of the request's own class, so the unchecked cast
            // holds.
            return (T) responsePacket;
        }
    }

    /**
     * Maps raw error text to an exception, and the first match in the order below wins: text
     * holding both not-authorized and item-not-found gives NotAuthorizedException. item-not-found
     * together with broadcast gives BroadcastNotFoundException, and without it
     * RoomNotFoundException. Text with none of these, sending-denied included, is logged and ends
     * in UnknownParseablePacketException.
     */
    private void throwErrorFor(String content) {
        if (content.contains(ErrorConditions.alreadyWithdrawn)) {
            throw new AlreadyWithdrawnException();
        }
        if (content.contains(ErrorConditions.alreadyCanceled)) {
            throw new AlreadyCanceledException();
        }
        if (content.contains(ErrorConditions.alreadyDeclined)) {
            throw new AlreadyWithdrawnException();
        }
        if (content.contains(ErrorConditions.oldVersion)) {
            throw new RoomVersionMismatchException();
        }
        if (content.contains(ErrorConditions.alreadyParticipated)) {
            throw new AlreadyParticipatedException();
        }
        if (content.contains(ErrorConditions.notAuthorized)) {
            throw new NotAuthorizedException();
        }
        if (content.contains(ErrorConditions.itemNotFound)) {
            if (content.contains(ErrorConditions.broadcast)) {
                throw new BroadcastNotFoundException();
            }
            throw new RoomNotFoundException();
        }
        LOG.error("UnparsablePacket:" + content);
        throw new UnknownParseablePacketException();
    }
}
