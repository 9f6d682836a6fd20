package com.pelsatix.messenger;

/**
 * API is called when the network is disconnected.
 */
public final class NetworkDisconnectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NetworkDisconnectedException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), or null if the cause is null.
     */
    public NetworkDisconnectedException(Throwable e) {
        super(e);
    }
}
