/*
 * Checks that opening the translation settings, for a user whose stored language is "default",
 * shows English, leaves the stored language unchanged and keeps translation enabled. It also
 * checks that choosing spinner entries stores their language codes.
 */
package com.pelsatix.messenger.view.fragment.setting.translation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.async.TaskExecutor;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class TranslationSettingFragmentTest {

    @Test
    public void openingTheTranslationSettingShowsTheLanguageAndStoresNothingNew() throws Exception {
        // Tara's server offers translation; her stored language is "default" (the device's).
        MainActivity activity = StubServer.signIn("tara", "tara-pass1");
        StubServer.openSetting(activity, R.string.title_translation);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) TaskExecutor.EXECUTOR;
        // The screen counts as settled when the fragment shows "English" and the shared executor
        // has no active or queued task, so the stored values are read after any background work
        // started by opening.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TranslationSettingFragment
                && activity.findViewById(R.id.selected_language) != null
                && "English".contentEquals(((TextView) activity.findViewById(R.id.selected_language)).getText())
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Idling the main looper runs the callbacks that work posted before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        SettingService settings = activity.getApiClient().getService(SettingService.class);
        assertEquals("default", settings.getTranslationLanguage());
        assertEquals("true", settings.getSetting(TranslationSettingType.TRANSLATION_ENABLED.getKey()));

        // A language picked is kept; English last, as Tara's device speaks it.
        Spinner languages = activity.findViewById(R.id.settingTranslationLanguageSpinner);
        // The spinner is used only once it is enabled. Position 1 must store "ja" and position 0
        // "en", so selecting 0 after 1 shows a real code, not "default", being stored for English.
        StubServer.waitFor(languages::isEnabled);
        languages.setSelection(1);
        StubServer.waitFor(() -> "ja".equals(settings.getTranslationLanguage()));
        assertEquals("ja", settings.getTranslationLanguage());
        languages.setSelection(0);
        StubServer.waitFor(() -> "en".equals(settings.getTranslationLanguage()));
        assertEquals("en", settings.getTranslationLanguage());
    }
}
