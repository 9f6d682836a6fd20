/*
 * Checks that a word added to the inline-media exception list is stored trimmed, shown in the
 * list, and used when deciding URL previews. The test goes through the inline media setting into
 * ExceptionWordsFragment and adds a word through the add dialog's input field. It then loads the
 * settings through SettingListService and asks UrlPreviewService about two URLs.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.service.SettingListService;
import com.pelsatix.messenger.service.UrlPreviewService;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExceptionWordsFragmentTest {

    @Test
    public void addedExceptionWordIsListedAndStopsPreviewsOfMatchingUrls() throws Exception {
        MainActivity activity = StubServer.signIn("ines", "ines-pass1");
        StubServer.openSetting(activity, R.string.title_inline_media);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof InlineMediaSettingFragment);
        StubServer.tap(activity, R.id.rowExceptionWordsArea);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof ExceptionWordsFragment);

        StubServer.tap(activity, R.id.addButton);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The surrounding spaces are deliberate: the item at index 0 is expected to read "ads", so
        // the input must be trimmed before it is stored.
        DialogInputExtKt.getInputField(dialog).setText(" ads ");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        ListView list = activity.findViewById(android.R.id.list);
        StubServer.waitFor(() -> list.getCount() == 1);
        assertTrue("ads".equals(((FilteringItem) list.getItemAtPosition(0)).text));

        InlineMediaSettings settings = activity.getApiClient().getService(SettingListService.class).loadSettings();
        UrlPreviewService previews = activity.getApiClient().getService(UrlPreviewService.class);
        // A URL with the word in its path is refused a preview, while one without it is allowed.
        // This shows the word filters matching URLs rather than turning previews off altogether.
        assertFalse(previews.isPreviewAllowed(settings, "https://example.com/ads/1", false));
        assertTrue(previews.isPreviewAllowed(settings, "https://example.com/news/1", false));
    }
}
