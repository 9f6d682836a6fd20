/*
 * A JSON model of date and time parameters: separate date, time and timezone strings plus start
 * and end Datetime values. Jackson ignores unknown properties, and toString nests the Datetime
 * values through their own toString.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Params {

    /**
     * Date, time and timezone are kept as raw strings; nothing here parses or checks their format,
     * so any text in the JSON is accepted.
     */
    private String date;
    private String time;
    private String timezone;
    /**
     * This stays null when absent, and toString then prints end=null. Note that toString prints
     * start before end, the reverse of the field order.
     */
    private Datetime end;
    private Datetime start;

    public String getDate() {
        return date;
    }

    public Datetime getEnd() {
        return end;
    }

    public Datetime getStart() {
        return start;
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

    public void setEnd(Datetime end) {
        this.end = end;
    }

    public void setStart(Datetime start) {
        this.start = start;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Params.class.getSimpleName());
        builder.appendField("date", date);
        builder.appendField("time", time);
        builder.appendField("timezone", timezone);
        builder.appendField("start", start);
        builder.appendField("end", end);
        return builder.build();
    }
}
