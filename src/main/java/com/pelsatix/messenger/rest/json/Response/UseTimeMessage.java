package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Body of a 403 answer to a use-time check. A WARNING may be accepted by the user, an ERROR
 * blocks the send; error.message holds the text to show.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UseTimeMessage {

    public enum Type {
        WARNING,
        ERROR,
        UNKNOWN
    }

    private String type;
    private Error error;

    public String getType() {
        return type;
    }

    /**
     * Matches type against the constant names. Null or any other value gives UNKNOWN.
     */
    public Type getEnumType() {
        for (Type value : Type.values()) {
            if (value.name().equals(type)) {
                return value;
            }
        }
        return Type.UNKNOWN;
    }

    public Error getError() {
        return error;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(UseTimeMessage.class.getSimpleName());
        builder.appendField("type", type);
        builder.appendObject(error);
        return builder.build();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {

        private String message;

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(Error.class.getSimpleName());
            builder.appendField("message", message);
            return builder.build();
        }
    }
}
