/*
 * Checks that confirming cache deletion removes files the app has downloaded. The test uploads a
 * small text file through the REST service and downloads it through FileCacheService, so a copy
 * exists among the app's files. It then opens the cache setting, taps delete and presses the
 * positive button of the MaterialDialog confirmation.
 */
package com.pelsatix.messenger.view.fragment.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.service.FileCacheService;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFragmentTest {

    @Test
    public void confirmingCacheDeletionRemovesTheDownloadedFiles() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        String fileId = activity.getApiClient().getRestClientAware(FileRestService.class)
                .uploadFile("bob", "note.txt", new ByteArrayInputStream("hello".getBytes())).getId();
        // getFileStreamPath turns the title returned by downloadFile into a path under the app's
        // files directory, which is where the test expects the cached copy.
        File cached = activity.getFileStreamPath(activity.getApiClient().getService(FileCacheService.class)
                .downloadFile(fileId, "note.txt").getTitle());
        assertTrue(cached.isFile());

        StubServer.openSetting(activity, R.string.title_cache);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof CacheFragment);
        StubServer.tap(activity, R.id.cacheDelete);
        // The latest dialog is awaited as a showing MaterialDialog, so the cast on the next line
        // holds.
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        StubServer.waitFor(() -> !cached.exists());
        assertFalse(cached.exists());
    }
}
