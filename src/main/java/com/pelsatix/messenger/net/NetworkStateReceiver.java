/*
 * Listens for system connectivity-change broadcasts and turns each one into a call on a
 * NetworkStateListener, either connected or disconnected. register creates the receiver, registers
 * it on the given context and returns the instance that unregister needs later. For each
 * broadcast, the receiver skips the replay delivered at registration and any intent without
 * extras. It then asks the ConnectivityManager for the active network rather than reading the
 * intent's contents.
 */
package com.pelsatix.messenger.net;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;
import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.helper.SystemServices;

public final class NetworkStateReceiver extends BroadcastReceiver {

    private static final TaggedLogger LOG = TaggedLogger.forClass(NetworkStateReceiver.class);

    private static final IntentFilter CONNECTIVITY_FILTER = new IntentFilter(CONNECTIVITY_ACTION);

    private final NetworkStateListener listener;

    private NetworkStateReceiver(NetworkStateListener listener) {
        checkNotNull(listener, "listener");

        this.listener = listener;
    }

    public static NetworkStateReceiver register(Context context, NetworkStateListener listener) {
        checkNotNull(context, "context");
        checkNotNull(listener, "listener");

        NetworkStateReceiver receiver = new NetworkStateReceiver(listener);
        context.registerReceiver(receiver, CONNECTIVITY_FILTER);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            // The sticky broadcast will be retained, and if there are registered receivers later,
            // you will receive the last broadcast intent.
            return;
        }

        if (intent.getExtras() == null) {
            LOG.error("Intent has no extras.");
            return;
        }

        // Only whether extras exist is checked; the reported state comes from the live active
        // network at the moment the broadcast is received.
        NetworkInfo info = SystemServices.getConnectivityManager(context).getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, and it is reported as disconnected.
        if (info != null && info.isConnected()) {
            listener.onConnected2();
        } else {
            listener.onDisconnected();
        }
    }

    public static void unregister(Context context, NetworkStateReceiver receiver) {
        checkNotNull(context, "context");
        checkNotNull(receiver, "receiver");

        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, so
            // unregistering twice is silently tolerated.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    public interface NetworkStateListener {

        void onConnected2();

        void onDisconnected();
    }
}
