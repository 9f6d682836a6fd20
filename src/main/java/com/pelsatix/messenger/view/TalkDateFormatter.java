/*
 * Picks one of four resource-defined date patterns depending on whether a timestamp falls today,
 * this week, this year or earlier, then formats it. The constructor computes the range boundaries
 * once. updateBoundaries must run again after the day changes, or the ranges go stale. Ranges are
 * tested narrowest first, so a time today uses the today pattern even though it also lies in this
 * week.
 */
package com.pelsatix.messenger.view;

import android.content.Context;

import com.pelsatix.messenger.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TalkDateFormatter {
    private final DateFormat todayFormat;
    private final DateFormat weekFormat;
    private final DateFormat yearFormat;
    private final DateFormat oldFormat;
    /**
     * Each pair is start-inclusive and end-exclusive, measured from the moment updateBoundaries
     * last ran.
     */
    private Date todayStart;
    private Date todayEnd;
    private Date weekStart;
    private Date weekEnd;
    private Date yearStart;
    private Date yearEnd;

    public TalkDateFormatter(Context context) {
        Locale locale = Locale.getDefault();
        todayFormat = new SimpleDateFormat(context.getString(R.string.format_talk_date_today), locale);
        weekFormat = new SimpleDateFormat(context.getString(R.string.format_talk_date_this_week), locale);
        yearFormat = new SimpleDateFormat(context.getString(R.string.format_talk_date_this_year), locale);
        oldFormat = new SimpleDateFormat(context.getString(R.string.format_talk_date_last_year), locale);
        updateBoundaries();
    }

    /**
     * Any time outside all three ranges, including a past year or a date beyond the current year,
     * gets oldFormat.
     */
    private DateFormat formatterFor(Date time) {
        if (time.compareTo(todayStart) >= 0 && time.compareTo(todayEnd) < 0) {
            return todayFormat;
        } else if (time.compareTo(weekStart) >= 0 && time.compareTo(weekEnd) < 0) {
            return weekFormat;
        } else if (time.compareTo(yearStart) >= 0 && time.compareTo(yearEnd) < 0) {
            return yearFormat;
        } else {
            return oldFormat;
        }
    }

    public String format2(Date date) {
        return formatterFor(date).format(date);
    }

    public void updateBoundaries() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        todayStart = cal.getTime();
        // Adding one DAY_OF_WEEK advances by a single day, so todayEnd is the next midnight.
        cal.add(Calendar.DAY_OF_WEEK, 1);
        todayEnd = cal.getTime();
        cal.setTime(todayStart);
        // Moves to the first day of the calendar's current week, keeping midnight.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        weekStart = cal.getTime();
        // weekEnd lands seven days after weekStart.
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        weekEnd = cal.getTime();
        // Resets to today's midnight before each range, because the previous steps moved cal.
        cal.setTime(todayStart);
        // yearStart is the first day of the year at midnight, and yearEnd is that same day a year
        // later.
        cal.set(Calendar.DAY_OF_YEAR, 1);
        yearStart = cal.getTime();
        cal.add(Calendar.YEAR, 1);
        yearEnd = cal.getTime();
    }
}
