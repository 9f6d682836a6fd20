/*
 * Dialog fragment for picking a year and month with a drum-roll date picker whose day column is
 * hidden. The strings are in yyyy-MM form. onCreateDialog derives the starting value and the
 * optional minimum and maximum from them, gives the dialog a title and a transparent background,
 * and returns it. The caller's listener receives the picked date, day included.
 */
package com.pelsatix.messenger.view.custom;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.StringUtils;

import org.jetbrains.annotations.NotNull;

import java.util.Calendar;

public class YearMonthPickerFragment extends DialogFragment {
    /**
     * Shared by the default start and both bounds, and cleared before each bound so fields left
     * from an earlier use do not carry over.
     */
    private Calendar calendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener listener;

    private String minYearMonth;
    private String maxYearMonth;
    private String initialYearMonth;

    public YearMonthPickerFragment(DatePickerDialog.OnDateSetListener listener,
                                   String minYearMonth,
                                   String maxYearMonth,
                                   String initialYearMonth) {
        this.listener = listener;
        this.minYearMonth = minYearMonth;
        this.maxYearMonth = maxYearMonth;
        this.initialYearMonth = initialYearMonth;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year;
        int month;

        if (StringUtils.isNotEmpty(initialYearMonth)) {
            String[] initialDates = initialYearMonth.split("-");
            year = Integer.parseInt(initialDates[0]);
            // The month text is kept as is, so 03 gives 3.
            month = Integer.parseInt(initialDates[1]);
        } else {
            year = calendar.get(Calendar.YEAR);
            // Adds 1 to Calendar's 0-based month, so both branches yield a month counted from 1.
            month = calendar.get(Calendar.MONTH) + 1;
        }

        DatePickerDialog dialog = new DatePickerDialog(
                getContext(),
                R.style.ThemeDrumRollDatePickerDialog,
                listener,
                year,
                month,
                0) {

            /**
             * 日ピッカーを表示しない対応
             * @param savedInstanceState bundle
             */
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Looks up the platform's day column by resource name at runtime. If the id or the
                // view is missing, nothing is hidden and the picker still shows days.
                int daySpinnerId = getContext().getResources().getIdentifier("android:id/day", null, null);
                if (daySpinnerId != 0)
                {
                    NumberPicker daySpinner = findViewById(daySpinnerId);

                    if (daySpinner != null)
                    {
                        daySpinner.setVisibility(View.GONE);
                    }
                }
            }
        };

        // 最小日付
        if (StringUtils.isNotEmpty(minYearMonth)) {
            // After clear only the year and month are set, so the minimum is the first day of that
            // month at midnight; month text 04 becomes index 3.
            calendar.clear();
            String[] minDates = minYearMonth.split("-");

            calendar.set(Calendar.YEAR, Integer.parseInt(minDates[0]));
            calendar.set(Calendar.MONTH, Integer.parseInt(minDates[1]) - 1);

            dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }

        // 最大日付
        if (StringUtils.isNotEmpty(maxYearMonth)) {
            calendar.clear();
            String[] maxDates = maxYearMonth.split("-");

            // The maximum likewise falls on the first day of its month at midnight, not at the
            // month's end.
            calendar.set(Calendar.YEAR, Integer.parseInt(maxDates[0]));
            calendar.set(Calendar.MONTH, Integer.parseInt(maxDates[1]) - 1);

            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }

        // The title and the transparent background are applied after the bounds, just before the
        // dialog is returned.
        dialog.setTitle(R.string.title_year_month);
        // ダイアログの背景色透明化
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }
}
