/*
 * Immutable wrapper around one State value, which ranges from no network through server
 * disconnected and connecting to connected.
 */
package com.pelsatix.messenger;

public final class NetworkStatus {

    private final NetworkStatus.State state;

    public NetworkStatus(NetworkStatus.State state) {
        this.state = state;
    }

    public NetworkStatus.State getState() {
        return state;
    }

    public enum State {
        NETWORK_DISCONNECTED,
        SERVER_DISCONNECTED,
        SERVER_CONNECTING,
        SERVER_CONNECTED,
    }
}
