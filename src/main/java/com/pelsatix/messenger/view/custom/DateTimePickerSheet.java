/*
 * Shows a bottom sheet where the user picks either one date and time or a start/end range of
 * dates, date-times, times or year-months, and reports the result as a Params object to a
 * DateTimeSelectionListener. newInstance stores a ContactCard's type, mode, min, max and init in
 * the fragment arguments, and onCreateView reads them back, inflates a layout and runs the setup
 * methods that type and mode call for. Each setup method shows its buttons, seeds the current
 * selection strings and installs a picker callback. Every callback rewrites the shared calendar,
 * validates it with validateRange, and then greys out or re-enables the send button. The send
 * handler packs the current strings into Params and calls the listener, which must already be set
 * through setSelectionListener.
 */
package com.pelsatix.messenger.view.custom;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.util.Pair;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.rest.json.Request.Datetime;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimePickerSheet extends BottomSheetDialogFragment {
    private static final TaggedLogger LOG = TaggedLogger.forClass(DateTimePickerSheet.class);
    /**
     * Argument keys that newInstance writes and onCreateView reads. The two must use the same
     * keys.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_MODE = "mode";
    private static final String KEY_MIN = "min";
    private static final String KEY_MAX = "max";
    private static final String KEY_INIT = "init";

    /**
     * Raw argument values. Depending on mode, min, max and init are parsed by parseDateTime or
     * split on "T", "-" and ":".
     */
    private String type;
    private String mode;
    private String min;
    private String max;
    private String init;

    /**
     * Current selection, held as strings. Times are zero-padded "HH:mm" from "%02d:%02d", day
     * dates are split on "-" as year-month-day, and year-month mode stores "yyyy-MM". The send
     * handler reads these fields directly.
     */
    private String startDate;
    private String startTime;
    /**
     * Listeners are kept in fields so the button click handlers can pass them to the picker
     * fragments those buttons open.
     */
    private TimePickerDialog.OnTimeSetListener startTimeListener;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private String endDate;
    private String endTime;
    private TimePickerDialog.OnTimeSetListener endTimeListener;
    private DatePickerDialog.OnDateSetListener endDateListener;

    private Button sendButton;
    private Button startTimeButton;
    private Button startDateButton;
    private Button endTimeButton;
    private Button endDateButton;
    private TextView startErrorLabel;
    private TextView endErrorLabel;

    /**
     * Scratch calendar shared by every setup method and callback, and most of them clear it and
     * set it again. Without init, a later setup starts from what an earlier one left here. For
     * example, setupEndDatePicker adds one day to the date setupStartDatePicker loaded, so the
     * call order in onCreateView matters.
     */
    private Calendar calendar = Calendar.getInstance();
    private DateTimeSelectionListener selectionListener;
    /**
     * The current UTC offset is computed once when the fragment is constructed and attached to
     * every Datetime and Params sent.
     */
    private String timeZone = StringUtils.formatTimeZoneOffset(new Date());

    /**
     * Undoes showError: it restores the send button's colour and clickability and hides both error
     * labels. findViewById returns null when the inflated layout has no view with that id, hence
     * the null check on the end label.
     */
    private void clearErrors() {
        sendButton.setTextColor(getContext().getColor(R.color.light_blue_500));
        sendButton.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.light_blue_500)));
        sendButton.setClickable(true);

        startErrorLabel.setVisibility(View.INVISIBLE);
        if (endErrorLabel != null) endErrorLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns whether the string starts with something SimpleDateFormat can read as "hh:mm".
     * Parsing is lenient and reads only a leading prefix, so "09:15" and "09:15:00" pass. A
     * year-month-day string fails because '-' follows the first digits where ':' is expected.
     */
    private boolean isValidTime(String input) {
        DateFormat format = new SimpleDateFormat("hh:mm", Locale.getDefault());
        try {
            format.parse(input);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    /**
     * Turns min, max, init or a stored selection into a Date in the default zone, starting from a
     * cleared calendar so seconds and milliseconds are zero. In TIME mode, "14:30" gives 14:30 on
     * the epoch day. Otherwise the part before "T" is year-month[-day] and an optional part after
     * "T" gives hour and minute. Non-numeric parts throw NumberFormatException.
     */
    private Date parseDateTime(String stringDate) {
        // A local calendar, so parsing never disturbs the shared calendar field that the callbacks
        // depend on.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();

        if (MessageAction.Mode.TIME.getValue().equals(mode)) {
            String[] timeString = stringDate.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeString[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(timeString[1]));
        } else {
            // After the split, index 0 is the date and index 1, if present, is the time. When no
            // day is given, the cleared calendar leaves the day of month at 1.
            String[] dateTime = stringDate.split("T");

            String[] d = dateTime[0].split("-");
            calendar.set(Calendar.YEAR, Integer.parseInt(d[0]));
            // Calendar months are 0-based, so a month string of "03" becomes index 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);

            // trick for yyyy-mm type
            if (d.length == 3) {
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[2]));
            }

            if (dateTime.length == 2) {
                String[] t = dateTime[1].split(":");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(t[1]));
            }
        }

        return calendar.getTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments come from newInstance and are assumed present, since getArguments is
        // dereferenced without a check.
        Bundle args = getArguments();
        type = args.getString(KEY_TYPE);
        mode = args.getString(KEY_MODE);
        min = args.getString(KEY_MIN);
        max = args.getString(KEY_MAX);
        init = args.getString(KEY_INIT);

        // The default layout is inflated first and replaced for TIME and YEAR_MONTH, which use the
        // horizontal range layout. All later findViewById calls work on whichever view is kept.
        View view = inflater.inflate(R.layout.bottom_sheet_datetimepicker, container, false);

        if (MessageAction.Mode.TIME.getValue().equals(mode) || MessageAction.Mode.YEAR_MONTH.getValue().equals(mode)) {
            view = inflater.inflate(R.layout.bottom_sheet_range_picker_horizontal, container, false);
        }

        startErrorLabel = view.findViewById(R.id.startErrorLabel);
        endErrorLabel = view.findViewById(R.id.endErrorLabel);

        // The single-value type always gets one date button and one time button, whatever the
        // mode. Any other type shows start and end labels and picks its pickers by mode.
        if (MessageAction.Type.DATETIMEPICKER.getValue().equals(type)) {
            setupStartDatePicker(view, min, max, init);
            setupStartTimePicker(view, min, max, init);
        } else {
            view.findViewById(R.id.startLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.endLabel).setVisibility(View.VISIBLE);

            switch (MessageAction.Mode.getByValue(mode)) {
                case DATE_DRUMROLL:
                    setupStartDatePicker(view, min, max, init);
                    setupEndDatePicker(view, min, max, init);
                    break;
                case DATE_CALENDAR:
                    setupDateRangePickers(view, min, max, init);
                    break;
                case DATETIME:
                    // The start pickers run before the end pickers so that, without init, the end
                    // date can build on the date the start setup left in the shared calendar.
                    setupStartDatePicker(view, min, max, init);
                    setupStartTimePicker(view, min, max, init);
                    setupEndDatePicker(view, min, max, init);
                    setupEndTimePicker(view, min, max, init);
                    break;
                case YEAR_MONTH:
                    setupYearMonthPickers(view, min, max, init);
                    break;
                case TIME:
                    setupStartTimePicker(view, min, max, init);
                    setupEndTimePicker(view, min, max, init);
                    break;
            }
        }

        // Closing the sheet sends nothing.
        view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerSheet.this.dismiss();
            }
        });

        // The send button is looked up only after setup. Setup code never touches it; only
        // showError and clearErrors do, and they run later from picker callbacks.
        sendButton = view.findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // DATETIME for the single-value type sends flat date, time and timezone. Range
                // types wrap start and end in Datetime objects. Date-only modes send null times,
                // and TIME sends null dates.
                switch (MessageAction.Mode.getByValue(mode)) {
                    case DATETIME:
                        if (MessageAction.Type.DATETIMEPICKER.getValue().equals(type)) {
                            Params params = new Params();
                            params.setDate(startDate);
                            params.setTime(startTime);
                            params.setTimezone(timeZone);

                            selectionListener.onSelected(params);
                        } else {
                            Datetime start = buildDatetime(startDate, startTime, timeZone);
                            Datetime end = buildDatetime(endDate, endTime, timeZone);

                            selectionListener.onSelected(buildParams(start, end));
                        }
                        break;

                    // Both day-date modes produce the same payload because both keep startDate and
                    // endDate in the same form.
                    case DATE_CALENDAR:
                    case DATE_DRUMROLL:
                        Datetime date1 = buildDatetime(startDate, null, timeZone);
                        Datetime date2 = buildDatetime(endDate, null, timeZone);

                        selectionListener.onSelected(buildParams(date1, date2));
                        break;

                    case TIME:
                        Datetime time1 = buildDatetime(null, startTime, timeZone);
                        Datetime time2 = buildDatetime(null, endTime, timeZone);

                        selectionListener.onSelected(buildParams(time1, time2));
                        break;

                    // This case has no break, so execution continues into default and the sheet is
                    // dismissed after the selection is reported. The cases above break and leave
                    // the sheet open. Modes not listed only dismiss.
                    case YEAR_MONTH:
                        date1 = buildDatetime(startDate, null, timeZone);
                        date2 = buildDatetime(endDate, null, timeZone);

                        selectionListener.onSelected(buildParams(date1, date2));

                    default:
                        DateTimePickerSheet.this.dismiss();
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as the app going to the background, closes the sheet, so a partly made
        // selection is never restored.
        this.dismiss();
    }

    /**
     * Sets up two year-month buttons. With init, calendar.set(year, monthValue, 0) treats the
     * 1-based month as a 0-based index and uses day 0, which the lenient calendar rolls back to
     * the last day of the month before. So "…-03" gives index 3 (April), day 0, which is March 31,
     * the intended month. Without init, the calendar holds whatever it held before this call.
     */
    private void setupYearMonthPickers(View view, final String min, final String max, String init) {
        if (StringUtils.isNotEmpty(init)) {
            String[] dateTime = init.split("-");
            calendar.clear();
            calendar.set(Integer.parseInt(dateTime[0]), Integer.parseInt(dateTime[1]), 0);
        }

        startDateButton = view.findViewById(R.id.buttonStartYearMonthPicker);
        endDateButton = view.findViewById(R.id.buttonEndYearMonthPicker);
        startDateButton.setVisibility(View.VISIBLE);
        endDateButton.setVisibility(View.VISIBLE);

        // Shown as "yyyy/MM" but stored as "yyyy-MM" for sending and validation.
        startDateButton.setText(StringUtils.formatDate(calendar.getTime(), "yyyy/MM"));
        startDate = StringUtils.formatDate(calendar.getTime(), "yyyy-MM");

        // The end defaults to the month after the start. December rolls over to January of the
        // next year.
        calendar.add(Calendar.MONTH, 1);
        endDateButton.setText(StringUtils.formatDate(calendar.getTime(), "yyyy/MM"));
        endDate = StringUtils.formatDate(calendar.getTime(), "yyyy-MM");

        // The picked day is ignored. After clear, the calendar is day 1 at midnight of the picked
        // month, and that instant is checked against min and max.
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);

                String date = StringUtils.formatDate(calendar.getTime(), "yyyy/MM");
                startDateButton.setText(date);

                startDate = StringUtils.formatDate(calendar.getTime(), "yyyy-MM");

                int error = validateRange(calendar.getTime());
                if (error != 0) {
                    showError(startErrorLabel, error);
                } else {
                    clearErrors();
                }
            }
        };

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets the bounds and the current "yyyy-MM" selection as its initial
                // value.
                YearMonthPickerFragment newFragment = new YearMonthPickerFragment(startDateListener, min, max, startDate);
                newFragment.show(getActivity().getSupportFragmentManager(), newFragment.getTag());
            }
        });

        // Mirrors the start callback, but writes the end fields. It also reports errors on the
        // start label.
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);

                String date = StringUtils.formatDate(calendar.getTime(), "yyyy/MM");
                endDateButton.setText(date);

                endDate = StringUtils.formatDate(calendar.getTime(), "yyyy-MM");

                int error = validateRange(calendar.getTime());
                if (error != 0) {
                    showError(startErrorLabel, error);
                } else {
                    clearErrors();
                }
            }
        };

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YearMonthPickerFragment newFragment = new YearMonthPickerFragment(endDateListener, min, max, endDate);
                newFragment.show(getActivity().getSupportFragmentManager(), newFragment.getTag());
            }
        });
    }

    /**
     * Returns "" for empty init, the part after "T" when there is one, and the whole value when it
     * reads as a time. Otherwise it returns null. For example, "…T09:00" gives "09:00", "09:00"
     * gives "09:00", and a date without a time gives null.
     */
    private String extractTime(String init) {
        if (StringUtils.isEmpty(init)) return "";
        String[] values = init.split("T");
        if (values.length == 1) {
            if (isValidTime(values[0])) return values[0];
            return null;
        }
        return values[1];
    }

    /**
     * With init, the calendar is reset to init's date at midnight and any time part is ignored.
     * Without init, it keeps the date an earlier setup left.
     */
    private void setupEndDatePicker(View view, final String min, final String max, String init) {
        endDateButton = view.findViewById(R.id.buttonEndDatePicker);
        endDateButton.setVisibility(View.VISIBLE);

        if (StringUtils.isNotEmpty(init)) {
            String[] dateTime = init.split("T");
            String[] date = dateTime[0].split("-");
            calendar.clear();
            calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        }

        // next day for date picker
        if (!MessageAction.Mode.DATETIME.getValue().equals(mode)) {
            // In date-only modes the end defaults to the day after the start, so a start on the
            // 10th gives an end on the 11th. In DATETIME both default to the same day.
            calendar.add(Calendar.DATE, 1);
        }

        String label = StringUtils.formatDateTime(getContext(), calendar.getTimeInMillis());
        endDateButton.setText(label);
        endDate = StringUtils.formatDateIso(calendar.getTime());

        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // formatDate also clears the shared calendar and loads the picked day at midnight.
                // The next line's endDate is derived from that, so the two calls must stay in this
                // order.
                String label = formatDate(year, month, day);
                endDateButton.setText(label);

                endDate = StringUtils.formatDateIso(calendar.getTime());

                // In DATETIME the chosen end time is put on the picked day, so validation sees the
                // full instant.
                if (MessageAction.Mode.DATETIME.getValue().equals(mode)) {
                    String[] times = endTime.split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                }

                int error = validateRange(calendar.getTime());
                if (error != 0) {
                    showError(endErrorLabel, error);
                } else {
                    clearErrors();
                }
            }
        };

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets the mode, the bounds and the current end date as its starting
                // value.
                DatePickerFragment newFragment = new DatePickerFragment(endDateListener, mode, min, max, endDate);
                newFragment.show(getActivity().getSupportFragmentManager(), newFragment.getTag());
            }
        });
    }

    /**
     * The end time defaults to init's time plus 30 minutes: "09:45" gives "10:15", and "23:45"
     * gives "00:15", because only hour and minute are read after the roll. Without a time in init,
     * the calendar is replaced with the current instant and the end defaults to the current hour
     * at :30, so 14:10 gives "14:30".
     */
    private void setupEndTimePicker(View view, final String min, final String max, String init) {
        endTimeButton = view.findViewById(R.id.buttonEndTimePicker);
        endTimeButton.setVisibility(View.VISIBLE);

        int hour, minute;
        minute = 30;

        if (StringUtils.isNotEmpty(extractTime(init))) {
            String[] timeSplit = extractTime(init).split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
            calendar.add(Calendar.MINUTE, 30);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        } else {
            calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        // Zero-padded to "HH:mm", so hour 9 and minute 5 give "09:05", the form that parseDateTime
        // and validateRange split on ':'.
        endTime = String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
        endTimeButton.setText(endTime);

        endTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int h, int m) {
                String time = String.format(Locale.getDefault(), "%02d:%02d", h, m);
                endTimeButton.setText(time);
                endTime = time;

                // Cleared so that, outside DATETIME, the check uses the epoch day. This matches
                // how parseDateTime reads min and max in TIME mode, so the times are compared like
                // for like.
                calendar.clear();

                if (MessageAction.Mode.DATETIME.getValue().equals(mode)) {
                    Date date = parseDateTime(endDate);
                    calendar.setTime(date);
                }

                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, m);

                int error = validateRange(calendar.getTime());
                if (error != 0) {
                    // In TIME mode errors go to the start label, and in the other modes to the end
                    // label.
                    if (MessageAction.Mode.TIME.getValue().equals(mode)) {
                        showError(startErrorLabel, error);
                    } else {
                        showError(endErrorLabel, error);
                    }
                } else {
                    clearErrors();
                }
            }
        };

        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment newFragment;
                // In DATETIME the time picker gets no bounds. The range check there happens only
                // in validateRange, against full date-times. In other modes, min and max pass
                // through to the picker.
                if (MessageAction.Mode.DATETIME.getValue().equals(mode)) {
                    newFragment = new TimePickerFragment(endTimeListener, null, null, endTime);
                } else {
                    newFragment = new TimePickerFragment(endTimeListener, min, max, endTime);
                }
                newFragment.show(getActivity().getSupportFragmentManager(), newFragment.getTag());
            }
        });
    }

    /**
     * Loads init's date at midnight, ignoring any time part. Without init, the calendar keeps its
     * current value, which is the construction-time instant when this is the first setup called.
     */
    private void setupStartDatePicker(View view, final String min, final String max, String init) {
        startDateButton = view.findViewById(R.id.buttonStartDatePicker);
        startDateButton.setVisibility(View.VISIBLE);

        if (StringUtils.isNotEmpty(init)) {
            String[] dateTime = init.split("T");
            String[] date = dateTime[0].split("-");
            calendar.clear();
            calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        }

        String label = StringUtils.formatDateTime(getContext(), calendar.getTimeInMillis());
        startDateButton.setText(label);
        startDate = StringUtils.formatDateIso(calendar.getTime());

        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // formatDate already loaded the picked day into the calendar. The clear and set
                // that follow produce the same midnight, and startDate is taken from it.
                String label = formatDate(year, month, day);
                startDateButton.setText(label);
                calendar.clear();
                calendar.set(year, month, day);
                startDate = StringUtils.formatDateIso(calendar.getTime());

                // In DATETIME the current start time is applied, so the start date is validated as
                // a full instant.
                if (MessageAction.Mode.DATETIME.getValue().equals(mode)) {
                    String[] times = startTime.split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                }

                int error = validateRange(calendar.getTime());
                if (error != 0) {
                    showError(startErrorLabel, error);
                } else {
                    clearErrors();
                }
            }
        };

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the date picker with the mode, the bounds and the current start date.
                DatePickerFragment newFragment = new DatePickerFragment(startDateListener, mode, min, max, startDate);
                newFragment.show(getActivity().getSupportFragmentManager(), newFragment.getTag());
            }
        });
    }

    private void setupStartTimePicker(View view, final String min, final String max, String init) {
        startTimeButton = view.findViewById(R.id.buttonStartTimePicker);
        startTimeButton.setVisibility(View.VISIBLE);

        // Uses init's time unchanged when one is present. In the other branch, the shared calendar
        // is replaced with the current instant, so a later setupEndDatePicker without init builds
        // on today's date.
        if (StringUtils.isNotEmpty(extractTime(init))) {
            startTime = extractTime(init);
        } else {
            // default to the start of the current local hour
            calendar = Calendar.getInstance();
            // For example, at 14:10 this gives hour 14 and a start time of "14:00".
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = 0;

            startTime = String.format(Locale.getDefault(), "%02d:%02d", hour, minutes);
        }
        startTimeButton.setText(startTime);

        startTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int h, int m) {
                // The same "HH:mm" padding the end time uses, so validateRange can split either
                // one.
                String time = String.format(Locale.getDefault(), "%02d:%02d", h, m);

                startTimeButton.setText(time);
                startTime = time;

                calendar.clear();

                // In DATETIME the picked hour and minute go onto the stored start date. In other
                // modes they go onto the cleared epoch day, matching parseDateTime's TIME-mode
                // bounds.
                if (MessageAction.Mode.DATETIME.getValue().equals(mode)) {
                    Date date = parseDateTime(startDate);
                    calendar.setTime(date);
                }

                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, m);

                int error = validateRange(calendar.getTime());
                if (error != 0) {
                    showError(startErrorLabel, error);
                } else {
                    clearErrors();
                }
            }
        };

        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment newFragment;

                if (MessageAction.Mode.DATETIME.getValue().equals(mode)) {
                    // The same bounds rule as the end time picker: none in DATETIME, min and max
                    // otherwise.
                    newFragment = new TimePickerFragment(startTimeListener, null, null, startTime);
                } else {
                    newFragment = new TimePickerFragment(startTimeListener, min, max, startTime);
                }

                newFragment.show(getActivity().getSupportFragmentManager(), newFragment.getTag());
            }
        });
    }

    /**
     * Builds the sheet with its configuration in the argument Bundle. Fragment arguments are kept
     * when the system recreates the fragment, and onCreateView reads them from there.
     */
    public static DateTimePickerSheet newInstance(ContactCard params) {
        DateTimePickerSheet fragment = new DateTimePickerSheet();
        Bundle args = new Bundle();
        args.putString(KEY_TYPE, params.getType());
        args.putString(KEY_MODE, params.getMode());
        args.putString(KEY_MIN, params.getMin());
        args.putString(KEY_MAX, params.getMax());
        args.putString(KEY_INIT, params.getInit());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The send button calls this listener directly, so it has to be set before the user taps send.
     */
    public void setSelectionListener(DateTimeSelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public int getTheme() {
        // Supplies the bottom sheet style for the dialog.
        return R.style.CustomBottomSheetDialog;
    }

    /**
     * DatePicker for date range with start and end
     */
    private void setupDateRangePickers(View view, final String min, final String max, String init) {
        // Both buttons sit in the same range and open the same range picker.
        startDateButton = view.findViewById(R.id.buttonStartDatePicker);
        endDateButton = view.findViewById(R.id.buttonEndDatePicker);

        startDateButton.setVisibility(View.VISIBLE);
        endDateButton.setVisibility(View.VISIBLE);

        // Cleared, so the default start is a day at midnight with no time part.
        calendar.clear();

        // init's date wins. Otherwise the start is today, moved up to min when today is earlier,
        // or to the day before max when today is later. For example, with max on the 20th the
        // start is the 19th, and the end below becomes the 20th.
        if (StringUtils.isNotEmpty(init)) {
            String[] dateTime = init.split("T");
            String[] date = dateTime[0].split("-");
            calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        } else {
            Calendar today = Calendar.getInstance();
            calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

            if (StringUtils.isNotEmpty(min)) {
                Date minDate = parseDateTime(min);
                // This is only another name for today, which still carries the current time. On
                // min's own day it is not before min's midnight, so the start stays today.
                Calendar minDateCal = today;

                if (minDateCal.getTime().before(minDate)) {
                    calendar.setTime(minDate);
                }
            }

            if (StringUtils.isNotEmpty(max)) {
                Date maxDate = parseDateTime(max);
                Calendar maxDateCal = today;

                if (maxDateCal.getTime().after(maxDate)) {
                    calendar.setTime(maxDate);
                    calendar.add(Calendar.DATE, -1);
                }
            }
        }

        startDateButton.setText(StringUtils.formatDateTime(getContext(), calendar.getTimeInMillis()));
        startDate = StringUtils.formatDateIso(calendar.getTime());

        // The end defaults to the day after the start.
        calendar.add(Calendar.DATE, 1);
        endDateButton.setText(StringUtils.formatDateTime(getContext(), calendar.getTimeInMillis()));
        endDate = StringUtils.formatDateIso(calendar.getTime());

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button passes the current pair, so the picker opens on the present
                // selection.
                showDateRangePicker(min, max, startDate, endDate);
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangePicker(min, max, startDate, endDate);
            }
        });

    }

    /**
     * Opens a Material range picker. Its selection and bounds are UTC milliseconds, which is why
     * the shared calendar is cleared and switched to UTC before the stored "yyyy-MM-dd" strings
     * are turned into midnight values.
     */
    private void showDateRangePicker(String min, String max, String start, String end) {
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();

        Long startDate, endDate;

        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();

        calendar.clear();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        String[] dates = start.split("-"); // yyyy-MM-DD
        calendar.set(Calendar.YEAR, Integer.parseInt(dates[0]));
        calendar.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));

        startDate = calendar.getTimeInMillis();

        // open the calendar at the start date
        constraintsBuilder.setOpenAt(calendar.getTimeInMillis());

        // The same calendar is reused. Only year, month and day are overwritten, so the time stays
        // at midnight UTC.
        dates = end.split("-"); // yyyy-MM-DD
        calendar.set(Calendar.YEAR, Integer.parseInt(dates[0]));
        calendar.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));
        endDate = calendar.getTimeInMillis();

        builder.setSelection(new Pair<>(startDate, endDate));


        // default bounds when no min or max is given
        Calendar nowLocal = Calendar.getInstance();
        nowLocal.set(1900, 0, 1, 0, 0);
        // maxDate holds the lower bound and minDate the upper bound. buildDateValidator receives
        // them in that order as its from point and its before point.
        long maxDate = nowLocal.getTimeInMillis();

        nowLocal.set(2100, Calendar.DECEMBER, 31, 23, 59);
        long minDate = nowLocal.getTimeInMillis();

        if (StringUtils.isNotEmpty(min)) {
            calendar.clear();
            String[] dateTime = min.split("-"); // yyyy-MM-DD
            // min's day at 00:00 is the lower point, and setStart also limits the first month
            // shown.
            calendar.set(Integer.parseInt(dateTime[0]), Integer.parseInt(dateTime[1]) - 1, Integer.parseInt(dateTime[2]), 0, 0);
            maxDate = calendar.getTimeInMillis();
            constraintsBuilder.setStart(calendar.getTimeInMillis());
        }

        if (StringUtils.isNotEmpty(max)) {
            calendar.clear();
            String[] dateTime = max.split("-"); // yyyy-MM-DD
            // max's day is given 23:59 so the upper point falls after that day's midnight, keeping
            // the max day itself selectable. setEnd limits the last month shown.
            calendar.set(Integer.parseInt(dateTime[0]), Integer.parseInt(dateTime[1]) - 1, Integer.parseInt(dateTime[2]), 23, 59);
            minDate = calendar.getTimeInMillis();
            constraintsBuilder.setEnd(calendar.getTimeInMillis());
        }

        constraintsBuilder.setValidator(buildDateValidator(maxDate, minDate));

        builder.setCalendarConstraints(constraintsBuilder.build());
        builder.setTheme(R.style.CustomMaterialRangePickerTheme);

        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
            @Override
            public void onPositiveButtonClick(Pair<Long, Long> selection) {
                // The picker returns UTC midnights. In a zone at UTC-5, UTC midnight is 19:00 on
                // the previous local day, so each value is first mapped to local midnight of the
                // same calendar day before it is formatted.
                long first = utcDayToLocalMidnight(selection.first);
                long second = utcDayToLocalMidnight(selection.second);
                startDateButton.setText(StringUtils.formatDateTime(getContext(), first));
                endDateButton.setText(StringUtils.formatDateTime(getContext(), second));

                // The fields are written with a qualified this because the enclosing method's
                // local startDate and endDate shadow them. This path sets the strings without
                // calling validateRange or changing the error state.
                DateTimePickerSheet.this.startDate = StringUtils.formatDateIso(new Date(first));
                DateTimePickerSheet.this.endDate = StringUtils.formatDateIso(new Date(second));
            }
        });
        picker.show(getActivity().getSupportFragmentManager(), picker.toString());
    }

    /**
     * A date is selectable only when both validators accept it: on or after the first point and
     * before the second.
     */
    private CalendarConstraints.DateValidator buildDateValidator(long maxDate, long minDate) {
        DateValidatorPointForward forward = DateValidatorPointForward.from(maxDate);
        DateValidatorPointBackward backward = DateValidatorPointBackward.before(minDate);

        ArrayList<CalendarConstraints.DateValidator> validators = new ArrayList<>();
        validators.add(forward);
        validators.add(backward);
        return CompositeDateValidator.allOf(validators);
    }

    /**
     * Keeps the calendar day and drops the zone. The UTC year, month and day are read and then set
     * on a cleared local calendar, which gives local midnight of that same day.
     */
    private long utcDayToLocalMidnight(long utcMillis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    /**
     * The range payload, with start and end as separate Datetime objects.
     */
    private Params buildParams(Datetime datetime1, Datetime datetime2) {
        Params params = new Params();
        params.setStart(datetime1);
        params.setEnd(datetime2);
        return params;
    }

    /**
     * Date or time may be null. Date-only modes pass a null time and TIME passes a null date.
     */
    private Datetime buildDatetime(String date, String time, String timezone) {
        Datetime date1 = new Datetime();
        date1.setDate(date);
        date1.setTime(time);
        date1.setTimezone(timezone);
        return date1;
    }

    /**
     * Returns a display label, and also leaves the shared calendar at midnight of the given day.
     * The date callbacks rely on that side effect. The month is 0-based, as DatePickerDialog
     * delivers it.
     */
    private String formatDate(int year, int month, int day) {
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return StringUtils.formatDateTime(getContext(), calendar.getTimeInMillis());
    }

    /**
     * Returns a string resource id for the first problem found, or 0 when the value is valid. The
     * bounds come from min and max through parseDateTime, or default to the start of 1900 and
     * 23:59 on the last day of 2100 in the local zone. In TIME mode with min "09:00" and max
     * "18:00", a pick of 18:30 is after max and returns the out-of-range id.
     */
    private int validateRange(Date time) {
        Calendar minDateCal = Calendar.getInstance();
        minDateCal.clear();
        minDateCal.set(1900, 0, 1, 0, 0, 0);
        Date minDate = StringUtils.isNotEmpty(min) ? parseDateTime(min) : minDateCal.getTime();

        minDateCal.set(Calendar.YEAR, 2100);
        minDateCal.set(Calendar.MONTH, Calendar.DECEMBER);
        minDateCal.set(Calendar.DAY_OF_MONTH, 31);
        minDateCal.set(Calendar.HOUR_OF_DAY, 23);
        minDateCal.set(Calendar.MINUTE, 59);
        minDateCal.set(Calendar.SECOND, 0);
        Date maxDate = StringUtils.isNotEmpty(max) ? parseDateTime(max) : minDateCal.getTime();

        if (time.before(minDate) || time.after(maxDate)) {
            return R.string.toast_error_out_of_range;
        }

        // Range types also require start not after end. Start and end are rebuilt from the stored
        // strings, so the value just picked is already included. In DATE_CALENDAR no fields are
        // set.
        if (MessageAction.Type.DATETIMEPICKER_RANGE.getValue().equals(type)) {
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            switch (MessageAction.Mode.getByValue(mode)) {
                case DATETIME:
                    // The day string parses to midnight, and the stored hour and minute are then
                    // applied.
                    startCal.setTime(parseDateTime(startDate));
                    startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime.split(":")[0]));
                    startCal.set(Calendar.MINUTE, Integer.parseInt(startTime.split(":")[1]));

                    endCal.setTime(parseDateTime(endDate));
                    endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime.split(":")[0]));
                    endCal.set(Calendar.MINUTE, Integer.parseInt(endTime.split(":")[1]));
                    break;
                case DATE_CALENDAR:
                    break;
                case DATE_DRUMROLL:
                    startCal.setTime(parseDateTime(startDate));
                    endCal.setTime(parseDateTime(endDate));
                    break;
                case TIME:
                    // Only hour and minute are set. Both calendars keep today's date from
                    // getInstance, so "10:00" to "09:30" is reported as end before start.
                    startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime.split(":")[0]));
                    startCal.set(Calendar.MINUTE, Integer.parseInt(startTime.split(":")[1]));
                    endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime.split(":")[0]));
                    endCal.set(Calendar.MINUTE, Integer.parseInt(endTime.split(":")[1]));
                    break;
                case YEAR_MONTH:
                    // Only year and month are replaced, so a start of "…-05" and an end of "…-04"
                    // in the same year fail the order check.
                    startCal.set(Calendar.YEAR, Integer.parseInt(startDate.split("-")[0]));
                    startCal.set(Calendar.MONTH, Integer.parseInt(startDate.split("-")[1]) - 1);

                    endCal.set(Calendar.YEAR, Integer.parseInt(endDate.split("-")[0]));
                    endCal.set(Calendar.MONTH, Integer.parseInt(endDate.split("-")[1]) - 1);
                    break;
            }

            if (startCal.after(endCal)) {
                return R.string.toast_error_end_before_start;
            }
        }

        return 0;
    }

    /**
     * Greys out the send button, stops it responding, and shows the resource message on the given
     * label. clearErrors reverses all three.
     */
    private void showError(TextView errorLabel, int error) {
        sendButton.setTextColor(getContext().getColor(R.color.gray_400));
        sendButton.setCompoundDrawableTintList(ColorStateList.valueOf(getContext().getColor(R.color.gray_400)));
        sendButton.setClickable(false);

        errorLabel.setText(error);
        errorLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the Params that the send handler builds for the current type and mode.
     */
    public interface DateTimeSelectionListener {
        void onSelected(Params params);
    }

}
