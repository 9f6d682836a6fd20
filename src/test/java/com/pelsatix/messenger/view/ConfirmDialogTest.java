/*
 * Walks one signed-in session through three confirmations, each tried twice. Cancel must only
 * close the dialog and leave the screen or permission state as it was, then OK must carry out the
 * action. The three cases are attaching from the gallery in a talk, withdrawing from a room, and
 * signing out. The helpers wait for a showing MaterialDialog, check that its OK and Cancel labels
 * match the app's strings, press one button and wait for the dialog to close. The room is joined
 * again after the withdrawal so other tests still find it, and sign-out comes last because it ends
 * the session.
 */
package com.pelsatix.messenger.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.rest.service.RoomRestService;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.fragment.muc.MucFragment;
import com.pelsatix.messenger.view.fragment.setting.SettingFragment;
import com.pelsatix.messenger.view.login.LoginFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void confirmationsActOnOkAndCancelOnlyCloses() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");

        // A talk's attachment asks before the storage permission is requested.
        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkFragment);
        StubServer.tap(activity, R.id.buttonSelectGallery);
        // Cancelling must not reach the permission request, so the shadow's last requested
        // permission is still null.
        press(shownDialog(), WhichButton.NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        StubServer.tap(activity, R.id.buttonSelectGallery);
        press(shownDialog(), WhichButton.POSITIVE);
        // The request follows OK asynchronously, so it is polled for before its first permission
        // is compared with read access to external storage.
        StubServer.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Leaving a room.
        activity.onBackPressed();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        StubServer.openTalk(activity, "Project Room");
        StubServer.waitFor(() -> StubServer.current(activity) instanceof MucFragment);
        // The withdraw item sits in the room screen's options menu.
        StubServer.clickMenu(activity, R.id.mucWithdraw);
        press(shownDialog(), WhichButton.NEGATIVE);
        // After Cancel the room screen must still be current.
        assertTrue(StubServer.current(activity) instanceof MucFragment);
        StubServer.clickMenu(activity, R.id.mucWithdraw);
        press(shownDialog(), WhichButton.POSITIVE);
        // The toast text is read from resources, so the check follows the app's own string.
        String withdrawn = activity.getString(R.string.toast_info_muc_withdrawn);
        // The toast appears some time after OK, so the test polls for it before asserting.
        StubServer.waitFor(() -> withdrawn.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(withdrawn, ShadowToast.getTextOfLatestToast());
        // Alice joins again, for the other tests that use the room.
        activity.getApiClient().getRestClientAware(RoomRestService.class).participateRoom("project-room@muc.localhost");

        // Signing out.
        StubServer.tap(activity, R.id.drawerSettings);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SettingFragment);
        StubServer.tap(activity, R.id.buttonLogout);
        press(shownDialog(), WhichButton.NEGATIVE);
        // Cancelling sign-out keeps the settings screen.
        assertTrue(StubServer.current(activity) instanceof SettingFragment);
        StubServer.tap(activity, R.id.buttonLogout);
        press(shownDialog(), WhichButton.POSITIVE);
        // OK returns the activity to the login screen, which ends the session used above.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof LoginFragment);
        assertTrue(StubServer.current(activity) instanceof LoginFragment);
    }

    /**
     * The confirmation on screen, once it shows OK and Cancel.
     */
    private static MaterialDialog shownDialog() throws InterruptedException {
        // Both conditions are needed: the latest dialog can be an earlier one that is already
        // dismissed, so it must also be showing.
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Both labels are compared with the app's own button strings, so a dialog built with any
        // other wording fails here.
        assertEquals(dialog.getContext().getString(R.string.button_ok), button(dialog, WhichButton.POSITIVE).getText().toString());
        assertEquals(dialog.getContext().getString(R.string.button_cancel), button(dialog, WhichButton.NEGATIVE).getText().toString());
        return dialog;
    }

    private static Button button(MaterialDialog dialog, WhichButton which) {
        Button button = DialogActionExtKt.getActionButton(dialog, which);
        // isShown requires the button to be visible, so a dialog without that action fails instead
        // of clicking a hidden view.
        assertTrue(button.isShown());
        return button;
    }

    private static void press(Dialog dialog, WhichButton which) throws InterruptedException {
        // The cast means press only accepts MaterialDialogs, such as those returned by
        // shownDialog.
        button((MaterialDialog) dialog, which).performClick();
        // Dismissal can lag behind the click, so the wait comes before the closed check.
        StubServer.waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
    }
}
