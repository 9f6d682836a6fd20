/*
 * Checks that TalkDateFormatter.format2 renders another day of the current week, never today, with
 * the app's this-week pattern. The test runs under a German default locale, where weeks start on
 * Monday.
 */
package com.pelsatix.messenger.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelsatix.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TalkDateFormatterTest {

    @Test
    public void anotherDayOfThisWeekShowsItsWeekdayWhereWeeksStartOnMonday() {
        Locale previous = Locale.getDefault();
        // The default locale is swapped for this test and restored in finally, so later tests see
        // the previous one.
        Locale.setDefault(Locale.GERMANY);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Monday of this week, or Tuesday when today is Monday: this week, and not today.
            Calendar day = Calendar.getInstance();
            // Setting DAY_OF_WEEK keeps the Calendar in its current week. Choosing Tuesday when
            // today is Monday keeps the day different from today.
            day.set(Calendar.DAY_OF_WEEK, day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? Calendar.TUESDAY : Calendar.MONDAY);
            day.set(Calendar.HOUR_OF_DAY, 12);

            // The expected text formats the same day with the same pattern directly, so the test
            // checks which branch format2 picks, not the pattern's wording.
            String weekday = new SimpleDateFormat(context.getString(R.string.format_talk_date_this_week), Locale.GERMANY).format(day.getTime());
            assertEquals(weekday, new TalkDateFormatter(context).format2(day.getTime()));
        } finally {
            Locale.setDefault(previous);
        }
    }
}
