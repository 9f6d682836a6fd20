/*
 * Maps talk type strings such as "user", "bot" or "room" to constants through a static HashMap
 * built when the enum initialises; getByValue is the only lookup path.
 */
package com.pelsatix.messenger.constants;

import java.util.HashMap;
import java.util.Map;

public class Talk {

    public enum Type {
        USER("user"),
        BOT("bot"),
        ROOM("room"),
        INVITATION("invitation"),
        UNKNOWN("unknown");

        private static final Map<String, Type> typesByValue = new HashMap<>();

        static {
            for (Type type: Type.values()) {
                typesByValue.put(type.getValue(), type);
            }
        }

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public static Type getByValue(String value) {
            Type type = typesByValue.get(value);
            // Unmatched input, null included, yields UNKNOWN rather than null.
            if (type == null) {
                return UNKNOWN;
            }

            return type;
        }

        public String getValue() {
            return value;
        }
    }

}
