package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * One end of a date or time range picked in the date-time sheet. Date modes leave time null and
 * the time mode leaves date null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Datetime {

    private String date;
    private String time;
    private String timezone;

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Datetime.class.getSimpleName());
        builder.appendField("date", date);
        builder.appendField("time", time);
        builder.appendField("timezone", timezone);
        return builder.build();
    }
}
