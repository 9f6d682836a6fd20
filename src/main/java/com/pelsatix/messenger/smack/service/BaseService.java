package com.pelsatix.messenger.smack.service;

/**
 * The base {@link SessionAware} implementation.
 */
public class BaseService implements SessionAware {

    /**
     * Stays null until setSession is called, so service methods used before that fail when they
     * reach the connection.
     */
    private XmppSession connection;

    protected BaseService() {
    }

    @Override
    public void setSession(XmppSession session) {
        this.connection = session;
    }

    /**
     * Returns the XMPP connection.
     *
     * @return the XMPP connection.
     */
    protected final XmppSession getConnection() {
        return connection;
    }
}
