/*
 * Converts the response type strings "none", "warning" and "error" to constants through a static
 * map that is filled once at class initialisation.
 */
package com.pelsatix.messenger.constants;

import java.util.HashMap;
import java.util.Map;

public class Response {

    public enum Type {
        NONE("none"),
        WARNING("warning"),
        ERROR("error");

        private static final Map<String, Type> typesByValue = new HashMap<>();

        static {
            for (Type type : Type.values()) {
                typesByValue.put(type.getValue(), type);
            }
        }

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public static Type getByValue(String value) {
            Type type = typesByValue.get(value);
            // A null or unrecognised value is treated as NONE, so it reads the same as a response
            // with no warning or error.
            if (type == null) {
                return NONE;
            }

            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
