/*
 * Checks the tag list screen that opens from the talk list's options menu. Adding a tag through
 * the add button's input dialog puts one row with that text in the list. Renaming that row by long
 * press replaces its text without adding a second row. Each test waits for exactly one row after
 * one add, so it relies on its signed-in user having no tags beforehand.
 */
package com.pelsatix.messenger.view.tag.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TagListFragmentTest {

    @Test
    public void tagAddedFromTheTalkListMenuShowsInTheList() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        // The options item goes straight to the current fragment as a RoboMenuItem, without
        // opening the menu's view.
        StubServer.current(activity).onOptionsItemSelected(new RoboMenuItem(R.id.tags));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TagListFragment);
        ListView list = ((TagListFragment) StubServer.current(activity)).getListView();

        StubServer.tap(activity, R.id.addButton);
        // The latest dialog is read right after the tap with no wait, so this step assumes the add
        // dialog is shown synchronously.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(dialog).setText("Later");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        StubServer.waitFor(() -> list.getCount() == 1);
        assertEquals("Later", ((TagItem) list.getItemAtPosition(0)).tag.getBody());
    }

    @Test
    public void tagRenamedByLongPressKeepsOneRowWithTheNewName() throws Exception {
        MainActivity activity = StubServer.signIn("dave", "dave-pass1");
        StubServer.current(activity).onOptionsItemSelected(new RoboMenuItem(R.id.tags));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TagListFragment);
        ListView list = ((TagListFragment) StubServer.current(activity)).getListView();
        StubServer.tap(activity, R.id.addButton);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(dialog).setText("Errands");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        StubServer.waitFor(() -> list.getCount() == 1);

        // Builds a fresh row view for position 0 from the adapter and long-presses its tag view.
        // This works only if the long-click listener is attached when the adapter builds the view,
        // not only on the child the list shows.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rowTag).performLongClick();
        // Runs the pending main-looper tasks so that the rename dialog is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(rename).setText("Chores");
        DialogActionExtKt.getActionButton(rename, WhichButton.POSITIVE).performClick();
        // The wait checks the last row's text, not the count, because the count is 1 both before
        // and after the rename. The two asserts that follow show that no second row was added.
        StubServer.waitFor(() -> "Chores".equals(((TagItem) list.getItemAtPosition(list.getCount() - 1)).tag.getBody()));
        assertEquals(1, list.getCount());
        assertEquals("Chores", ((TagItem) list.getItemAtPosition(0)).tag.getBody());
    }
}
