/*
 * Checks that an icon made from a typed initial replaces the profile avatar. The test goes from
 * the drawer's settings to the profile editor, opens the avatar dialog and chooses the create-icon
 * row. It then types one letter and taps done. Finally it waits on the profile screen until the
 * avatar ImageView holds a BitmapDrawable.
 */
package com.pelsatix.messenger.view.fragment.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CreateIconFragmentTest {

    @Test
    public void typedInitialBecomesTheProfileIcon() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.tap(activity, R.id.drawerSettings);
        // The profile row is found through its title resource used as a view tag. The click goes
        // to the tag's parent, which is the clickable row.
        StubServer.waitFor(() -> activity.findViewById(R.id.settingList) != null
                && activity.findViewById(R.id.settingList).findViewWithTag(R.string.title_profile_edit) != null);
        // One second of idling lets the settings list finish laying out before its row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((View) activity.findViewById(R.id.settingList).findViewWithTag(R.string.title_profile_edit).getParent()).performClick();
        StubServer.waitFor(() -> activity.findViewById(R.id.buttonUpdate) != null && activity.findViewById(R.id.buttonUpdate).isShown());
        StubServer.tap(activity, R.id.avatarIcon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.creteIconArea).performClick();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof CreateIconFragment);
        ((EditText) activity.findViewById(R.id.initialValue)).setText("A");
        // The done button is polled until it is enabled, so it is tapped only after the screen has
        // handled the typed letter.
        StubServer.waitFor(() -> activity.findViewById(R.id.buttonDone).isEnabled());
        StubServer.tap(activity, R.id.buttonDone);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof EditProfileFragment);

        // The profile loads the avatar from the server; until one is stored there it keeps its placeholder.
        ImageView avatar = activity.findViewById(R.id.avatarIcon);
        StubServer.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
    }
}
