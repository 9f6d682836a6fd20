/*
 * Dialog fragment that shows a date picker, preset from a date string and optionally limited to
 * minimum and maximum dates, and reports the choice to the caller's listener. onCreateDialog drops
 * everything from the first T onward and splits the rest as yyyy-MM-dd on hyphens. The dialog is
 * dismissed whenever the fragment pauses.
 */
package com.pelsatix.messenger.view.custom;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.util.StringUtils;

import org.jetbrains.annotations.NotNull;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    /**
     * Used only for the minimum date; the maximum builds its own Calendar.
     */
    private Calendar calendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener listener;

    private String mode;

    private String minDate;
    private String maxDate;
    private String initialDate;

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener,
                              String mode,
                              String minDate,
                              String maxDate,
                              String initialDate) {
        this.mode = mode;
        this.listener = listener;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.initialDate = initialDate;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year;
        int month;
        int day;

        // The month text is 1-based while Calendar months start at 0, so 03 becomes 2. A time part
        // after T, if present, is ignored.
        if (StringUtils.isNotEmpty(initialDate)) {
            String[] initialDates = initialDate.split("T")[0].split("-");
            year = Integer.parseInt(initialDates[0]);
            month = Integer.parseInt(initialDates[1]) - 1;
            day = Integer.parseInt(initialDates[2]);
        } else {
            // Without an initial date, the picker opens on today's date.
            Calendar calender = Calendar.getInstance();
            year = calender.get(Calendar.YEAR);
            month = calender.get(Calendar.MONTH);
            day = calender.get(Calendar.DAY_OF_MONTH);
        }

        // Built with the regular theme first; the block below replaces it on older platforms or in
        // drum-roll mode.
        DatePickerDialog dialog = new DatePickerDialog(
                getContext(),
                R.style.ThemeDatePickerDialog,
                listener,
                year,
                month,
                day);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || MessageAction.Mode.DATE_DRUMROLL.getValue().equals(mode)) {
            // N未満の場合、またはドラムロールの場合
            dialog = new DatePickerDialog(
                    getContext(),
                    R.style.ThemeDrumRollDatePickerDialog,
                    listener,
                    year,
                    month,
                    day);

            // ダイアログの背景色透明化
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // 最小日付
        if (StringUtils.isNotEmpty(minDate)) {
            String[] minDates = minDate.split("T")[0].split("-");
            // clear zeroes every field, including seconds and milliseconds, so the minimum is
            // exactly 00:00 of that day.
            calendar.clear();
            calendar.set(
                    Integer.parseInt(minDates[0]),        // yyyy
                    Integer.parseInt(minDates[1]) - 1,    // MM
                    Integer.parseInt(minDates[2]),        // dd
                    0,
                    0);

            dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }

        // 最大日付
        if (StringUtils.isNotEmpty(maxDate)) {
            Calendar maxCalendar = Calendar.getInstance();
            String[] maxDates = maxDate.split("T")[0].split("-");
            maxCalendar.clear();
            // 23:59 of the given day keeps the whole last day selectable; seconds and milliseconds
            // stay 0 after clear.
            maxCalendar.set(
                    Integer.parseInt(maxDates[0]),        // yyyy
                    Integer.parseInt(maxDates[1]) - 1,    // MM
                    Integer.parseInt(maxDates[2]),        // dd
                    23,
                    59);

            dialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
        }

        return dialog;
    }

    /**
     * Dismissing on pause means the dialog is not brought back after the fragment resumes.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }
}
