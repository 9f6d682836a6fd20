/*
 * Drives a gallery image from pick to send to preview inside a one-to-one talk, then checks that a
 * PreviewFragment shows the image view with a drawable loaded. The picked document's name and type
 * come from the nested Picked provider, registered under the "picked" authority. Its bytes come
 * from a stream registered on the shadow content resolver for the same URI. sentImage scans the
 * message list for a shown image view and is polled until the sent image appears.
 */
package com.pelsatix.messenger.view.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentTest {

    /**
     * Picked reports the last path segment, dot.png, as the display name and guesses the MIME type
     * from its extension.
     */
    private static final Uri PICKED = Uri.parse("content://picked/dot.png");

    @Test
    public void sentImageOpensInThePreview() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        Robolectric.setupContentProvider(Picked.class, "picked");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to PNG gives decodable image bytes, so a drawable can be
        // produced from them.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(png.toByteArray()));
        // The permission is granted before the gallery button is tapped, so any check the app
        // makes for reading external storage passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.messageText(activity, "Good morning, Alice!") != null);

        StubServer.tap(activity, R.id.buttonSelectGallery);
        StubServer.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Robolectric runs no picker, so the test answers the started activity's intent itself,
        // with RESULT_OK and the picked URI as data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(PICKED));
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        // The sent image's row appears only later, so sentImage is polled rather than called once.
        StubServer.waitFor(() -> sentImage(activity) != null);
        sentImage(activity).performClick();

        // Finding the fragment is not enough: its image view must also be shown before the
        // drawable is checked.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof PreviewFragment
                && StubServer.current(activity).getView().findViewById(R.id.imageViewContent).isShown());
        assertNotNull(((ImageView) StubServer.current(activity).getView().findViewById(R.id.imageViewContent)).getDrawable());
    }

    /**
     * Returns the first shown imageViewContent found while walking adapter positions from last to
     * first, or null if there is none yet, as with an empty list. Each position is scrolled to and
     * the main looper is idled so that its view holder gets bound. A position still without a
     * holder is skipped.
     */
    private static View sentImage(MainActivity activity) {
        RecyclerView messages = StubServer.current(activity).getView().findViewById(R.id.recyclerView);
        // Newest first: the sent image is at the end.
        for (int i = messages.getAdapter().getItemCount() - 1; i >= 0; i--) {
            messages.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = messages.findViewHolderForAdapterPosition(i);
            View image = row == null ? null : row.itemView.findViewById(R.id.imageViewContent);
            if (image != null && image.isShown()) {
                return image;
            }
        }
        return null;
    }

    /** The document the user picks, named and typed by its path's last part. */
    public static class Picked extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row, whatever the projection or selection. The row holds the
            // last path segment as DISPLAY_NAME and a fixed SIZE of 100.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), 100});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // guessContentTypeFromName works from the extension alone. dot.png gives image/png,
            // and an extension missing from the JDK's table gives null.
            return java.net.URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        }

        /**
         * Writes are not served: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
