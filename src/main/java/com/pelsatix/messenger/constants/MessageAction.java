/*
 * Maps the lowercase strings that name message action types, date-time picker modes and button
 * styles to enum constants. Each enum builds a private static HashMap from getValue() to constant
 * once, when the enum class initialises. getByValue answers from that map and never returns null:
 * Type and Mode fall back to UNKNOWN, and Style falls back to DEFAULT.
 */
package com.pelsatix.messenger.constants;

import java.util.HashMap;
import java.util.Map;

public class MessageAction {

    public enum Type {
        MESSAGE("message"),
        MESSAGE_ARGUMENT("message_argument"),
        DIALOG("dialog"),
        URL("url"),
        POSTBACK("postback"),
        POSTBACK_ARGUMENT("postback_argument"),
        PASSWORD("password"),
        LOCATION("location"),
        DATETIMEPICKER("datetimepicker"),
        DATETIMEPICKER_RANGE("datetimepicker_range"),
        UNKNOWN("unknown");

        private static final Map<String, Type> typesByValue = new HashMap<>();

        static {
            // Runs once after all constants are constructed, so every constant, UNKNOWN included,
            // is registered. The getValue strings must stay distinct, or a later constant
            // overwrites an earlier one in the map.
            for (Type type : Type.values()) {
                typesByValue.put(type.getValue(), type);
            }
        }

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public static Type getByValue(String value) {
            // Matching is exact and case-sensitive: "url" gives URL, while "URL" and null give
            // UNKNOWN.
            Type type = typesByValue.get(value);
            if (type == null) {
                return UNKNOWN;
            }

            return type;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Mode {
        DATE_CALENDAR("date_calendar"),
        DATE_DRUMROLL("date_drumroll"),
        YEAR_MONTH("year_month"),
        DATETIME("datetime"),
        TIME("time"),
        UNKNOWN("unknown");

        private static final Map<String, Mode> modesByValue = new HashMap<>();

        static {
            for (Mode mode : Mode.values()) {
                modesByValue.put(mode.getValue(), mode);
            }
        }

        private final String value;

        Mode(String value) {
            this.value = value;
        }

        public static Mode getByValue(String value) {
            Mode mode = modesByValue.get(value);
            if (mode == null) {
                return UNKNOWN;
            }

            return mode;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Style {
        DANGER("danger"),
        SUCCESS("success"),
        INFO("info"),
        DEFAULT("default");

        private static final Map<String, Style> stylesByValue = new HashMap<>();

        static {
            for (Style style : Style.values()) {
                stylesByValue.put(style.getValue(), style);
            }
        }

        private final String value;

        Style(String value) {
            this.value = value;
        }

        public static Style getByValue(String value) {
            // Unrecognised or null style strings become DEFAULT, and callers cannot tell them
            // apart from an explicit "default".
            Style style = stylesByValue.get(value);
            if (style == null) {
                return DEFAULT;
            }

            return style;
        }

        public String getValue() {
            return value;
        }
    }


}
