package com.pelsatix.messenger.view.fragment.muc;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MucMemberEditFragmentTest {

    @Test
    public void userInvitesAColleagueFoundInTheOrganizationTree() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        shadowOf(activity).clickMenuItem(R.id.mucInvite);
        // Organizations come from the REST server, their members from the XML user look-up.
        tapText(activity, "Head Office");
        tapText(activity, "Sales");
        tapText(activity, "Dave Davis");
        shadowOf(activity).clickMenuItem(R.id.confirm);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucInviteFragment);
        shadowOf(activity).clickMenuItem(R.id.complete);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);

        shadowOf(activity).clickMenuItem(R.id.mucShowUsers);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucMemberFragment);
        ListView members = ((MucMemberFragment) StubServer.current(activity)).getListView();
        StubServer.waitFor(() -> {
            members.setSelection(members.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            return find(members, "Dave Davis") != null;
        });
        assertNotNull(find(members, "Dave Davis"));
    }

    /** Taps the tree row showing text once it is on screen. */
    private static void tapText(MainActivity activity, String text) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        StubServer.waitFor(() -> find(decor, text) != null);
        View row = find(decor, text);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
