package com.pelsatix.messenger.view.fragment.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.EditText;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.setting.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {

    @Test
    public void changedCommentIsSaved() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.tap(activity, R.id.drawerSettings);
        openProfile(activity);
        ((EditText) activity.findViewById(R.id.commentValue)).setText("Back on Monday");
        StubServer.tap(activity, R.id.buttonUpdate);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SettingFragment);

        openProfile(activity);
        assertEquals("Back on Monday", ((EditText) activity.findViewById(R.id.commentValue)).getText().toString());
    }

    private static void openProfile(MainActivity activity) throws InterruptedException {
        StubServer.waitFor(() -> activity.findViewById(R.id.settingList) != null
                && activity.findViewById(R.id.settingList).findViewWithTag(R.string.title_profile_edit) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((View) activity.findViewById(R.id.settingList).findViewWithTag(R.string.title_profile_edit).getParent()).performClick();
        StubServer.waitFor(() -> activity.findViewById(R.id.buttonUpdate) != null && activity.findViewById(R.id.buttonUpdate).isShown());
    }
}
