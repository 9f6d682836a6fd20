/*
 * Receives the new NetworkStatus when the network status changes.
 */
package com.pelsatix.messenger;

public interface NetworkStatusListener {

    void onNetworkStatusChanged(NetworkStatus newStatus);
}
