package com.pelsatix.messenger.view.networkstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateNoticeFragmentTest {

    @Test
    public void talkListShowsTheOfflineNoticeWhenTheNetworkDrops() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        TextView notice = activity.findViewById(R.id.networkStateNoticeText);

        activity.getApiClient().setNetworkStatus(new NetworkStatus(NetworkStatus.State.NETWORK_DISCONNECTED));
        StubServer.waitFor(notice::isShown);
        assertTrue(notice.isShown());
        assertEquals(activity.getString(R.string.network_state_network_disconnected), notice.getText().toString());
    }
}
