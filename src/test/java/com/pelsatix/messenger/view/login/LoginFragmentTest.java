package com.pelsatix.messenger.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelsatix.messenger.LoginPhase;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The refusal first: the sign-in test leaves the talk list loading in the background.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void signingInAsksForANewPinThenOpensTheTalkList() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");

        assertTrue(StubServer.current(activity) instanceof TalkListFragment);
    }

    @Test
    public void anUnregisteredPhoneIsRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof LoginFragment);
        ((EditText) activity.findViewById(R.id.editTextHttpHostUri)).setText(StubServer.restUri());
        StubServer.tap(activity, R.id.buttonCheckServer);
        StubServer.waitFor(() -> activity.findViewById(R.id.editTextUsername).isShown());
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText("wendy");
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("wendy-pass1");
        StubServer.tap(activity, R.id.buttonLogin);

        // A phone shows the administrators' addresses from the refusal; the JDK's HTTP client of
        // this host drops a 401 body sent after a request body, so here the first step fails.
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_error_login, LoginPhase.AUTHENTICATE_SMART_DEVICE.getValue()),
                ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.current(activity) instanceof LoginFragment);
    }
}
