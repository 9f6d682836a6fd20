/*
 * Tests the profile editor in two ways. An edited comment must still be there after leaving and
 * reopening it, and an image picked from the device must go through cropping and end up as the
 * avatar. openProfile finds the profile row in the settings list by its tag, clicks its parent and
 * waits for the update button; both tests use it after opening settings from the drawer. The image
 * test sets up a content provider, a PNG stream and a storage permission in Robolectric. It then
 * plays the picker's and the cropper's results back to the app by hand, in that order.
 */
package com.pelsatix.messenger.view.fragment.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.chat.PreviewFragmentTest;
import com.pelsatix.messenger.view.fragment.setting.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

        // Reopening the profile makes the field show what was saved, not what was just typed into
        // it.
        openProfile(activity);
        assertEquals("Back on Monday", ((EditText) activity.findViewById(R.id.commentValue)).getText().toString());
    }

    @Test
    public void pickedImageIsCroppedAndBecomesTheProfileIcon() throws Exception {
        MainActivity activity = StubServer.signIn("dave", "dave-pass1");
        // Registering PreviewFragmentTest.Picked under this URI's authority lets content lookups
        // resolve, and reading the URI returns the stream registered below.
        Uri picked = Uri.parse("content://picked/landscape.png");
        Robolectric.setupContentProvider(PreviewFragmentTest.Picked.class, "picked");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 360 by 240 PNG gives the cropper a real, non-square image to decode.
        Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Granting read storage lets the image picker start without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StubServer.tap(activity, R.id.drawerSettings);
        openProfile(activity);
        StubServer.tap(activity, R.id.avatarIcon);
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The rows are found by the labels a user reads.
        StubServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.dialog_menu_profile_select_image)).performClick();

        // The first activity started for a result is the image picker. The app's handling of its
        // answer starts the crop activity, which is the second one awaited here.
        StubServer.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        StubServer.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop activity is built from the app's own intent, and its result code and data are
        // passed back. The app therefore receives a result the cropper actually produced.
        ShadowActivity crop = shadowOf(Robolectric.buildActivity(UCropActivity.class, cropIntent).create().get());
        assertEquals(Activity.RESULT_OK, crop.getResultCode());
        shadowOf(activity).receiveResult(cropIntent, crop.getResultCode(), crop.getResultIntent());

        StubServer.waitFor(() -> StubServer.current(activity) instanceof EditProfileFragment
                && ((ImageView) activity.findViewById(R.id.avatarIcon)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) activity.findViewById(R.id.avatarIcon)).getDrawable() instanceof BitmapDrawable);
    }

    private static void openProfile(MainActivity activity) throws InterruptedException {
        StubServer.waitFor(() -> activity.findViewById(R.id.settingList) != null
                && activity.findViewById(R.id.settingList).findViewWithTag(R.string.title_profile_edit) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((View) activity.findViewById(R.id.settingList).findViewWithTag(R.string.title_profile_edit).getParent()).performClick();
        StubServer.waitFor(() -> activity.findViewById(R.id.buttonUpdate) != null && activity.findViewById(R.id.buttonUpdate).isShown());
    }
}
