/*
 * Adds a group named "Golf" through the add dialog and checks that the group list grows from two
 * entries to three.
 */
package com.pelsatix.messenger.view.group;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupListFragmentTest {

    @Test
    public void addedGroupShowsInTheList() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        activity.showFragment(GroupListFragment.newInstance());
        StubServer.waitFor(() -> activity.findViewById(android.R.id.list) != null);
        ListView list = activity.findViewById(android.R.id.list);
        // Starting from a known count of 2 ties the later count of 3 to this add.
        StubServer.waitFor(() -> list.getCount() == 2);

        StubServer.tap(activity, R.id.addButton);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The name goes into the dialog's input field, and the positive button submits it as a
        // user would.
        DialogInputExtKt.getInputField(dialog).setText("Golf");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        // The same count is waited for first, as the list only changes after the submit's effects
        // have run.
        StubServer.waitFor(() -> list.getCount() == 3);
        assertEquals(3, list.getCount());
    }
}
