/*
 * Dialog fragment showing a 24-hour time picker that starts at an initial time and rejects changes
 * outside a minimum and maximum. Each time string may be a bare HH:mm or a date-time whose time
 * follows a T, and extractTime isolates that part. onCreateDialog parses the strings into the
 * bound fields. The dialog's onTimeChanged checks each change against those fields, reverts to
 * pickedHour and pickedMinute on a rejection, and shows a toast.
 */
package com.pelsatix.messenger.view.custom;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import org.jetbrains.annotations.NotNull;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    private Calendar now = Calendar.getInstance();

    private TimePickerDialog.OnTimeSetListener listener;

    /**
     * These defaults span the whole day, 00:00 to 23:59, when a bound is not given.
     */
    private int minHour = 0;
    private int minMinute = 0;
    private int maxHour = 23;
    private int maxMinute = 59;

    /**
     * Holds the last accepted time; after a rejected change the picker is reset to it.
     */
    private int pickedHour;
    private int pickedMinute;

    private String minTime;
    private String maxTime;
    private String initialTime;


    public TimePickerFragment(TimePickerDialog.OnTimeSetListener listener,
                              String minTime,
                              String maxTime,
                              String initialTime) {
        this.listener = listener;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.initialTime = initialTime;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour;
        int minute;

        /* 初期時間 */
        if (extractTime(initialTime) != null) {
            // Overwrites the field with the extracted time. Extracting a text without T returns it
            // unchanged, so a later onCreateDialog still parses it correctly.
            initialTime = extractTime(initialTime);
            // Only the first two parts are read, so seconds in HH:mm:ss are ignored.
            String timeStrings[] = initialTime.split(":");

            hour = Integer.parseInt(timeStrings[0]);
            minute = Integer.parseInt(timeStrings[1]);
        } else {
            // Without an initial time, the picker opens at the current hour with minutes at 0.
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = 0;
        }
        pickedHour = hour;
        pickedMinute = minute;

        /* 最小時間 */
        if (extractTime(minTime) != null) {
            minTime = extractTime(minTime);
            String timeStrings[] = minTime.split(":");

            minHour = Integer.parseInt(timeStrings[0]);
            minMinute = Integer.parseInt(timeStrings[1]);
        }

        /* 最大時間 */
        if (extractTime(maxTime) != null) {
            maxTime = extractTime(maxTime);
            String timeStrings[] = maxTime.split(":");

            maxHour = Integer.parseInt(timeStrings[0]);
            maxMinute = Integer.parseInt(timeStrings[1]);
        }

        return new TimePickerDialog(
                getContext(),
                R.style.ThemeDialogCustom,
                listener,
                hour,
                minute,
                true) {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                boolean isValid = true;
                // An out-of-range hour resets only the hour here; the minute check below may also
                // restore the minute.
                if (hour < minHour || maxHour < hour) {
                    view.setHour(pickedHour);
                    isValid = false;
                }
                // Minutes are checked only at a boundary hour. With a minimum of 09:30, a change
                // to 9:15 reverts to the last accepted pick, while 10:15 passes.
                if ((hour == maxHour && minute > maxMinute) ||
                        (hour == minHour && minute < minMinute)) {
                    view.setHour(pickedHour);
                    view.setMinute(pickedMinute);
                    isValid = false;
                }

                if (isValid) {
                    pickedHour = hour;
                    pickedMinute = minute;
                } else {
                    ToastUtils.show(getContext(), R.string.toast_error_out_of_range);
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    /**
     * Returns null for null or empty input. Text with a T returns the segment after the first T,
     * and other text comes back as is.
     */
    private String extractTime(String dateAndTime) {
        if (StringUtils.isEmpty(dateAndTime)) {
            return null;
        }

        String[] string = dateAndTime.split("T");

        return string.length > 1 ? string[1] : dateAndTime;
    }
}
