/*
 * Checks the network notice over the talk list. In the first test it shows the disconnected text
 * once the client is given a disconnected status. In the second it appears on a connectivity
 * broadcast with no active network, and goes once the network is restored and a connected
 * broadcast is sent.
 */
package com.pelsatix.messenger.view.networkstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateNoticeFragmentTest {

    @Test
    public void talkListShowsTheOfflineNoticeWhenTheNetworkDrops() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        TextView notice = activity.findViewById(R.id.networkStateNoticeText);

        // Here the status is set on the client directly rather than through a broadcast.
        activity.getApiClient().setNetworkStatus(new NetworkStatus(NetworkStatus.State.NETWORK_DISCONNECTED));
        StubServer.waitFor(notice::isShown);
        assertTrue(notice.isShown());
        assertEquals(activity.getString(R.string.network_state_network_disconnected), notice.getText().toString());
    }

    @Test
    public void noticeGoesWhenTheNetworkComesBackWithTheConnectionUp() throws Exception {
        MainActivity activity = StubServer.signIn("carol", "carol-pass1");
        TextView notice = activity.findViewById(R.id.networkStateNoticeText);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved first so the same NetworkInfo can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clearing the shadow's active network together with the no-connectivity broadcast keeps
        // the broadcast and what ConnectivityManager reports in agreement.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        StubServer.waitFor(notice::isShown);
        assertTrue(notice.isShown());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is restored before the broadcast is sent, so a receiver that queries
        // ConnectivityManager sees it up again.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        StubServer.waitFor(() -> !notice.isShown());
        assertFalse(notice.isShown());
    }
}
