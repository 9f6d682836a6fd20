/*
 * Error body of a failed REST call: a list of JsonError entries, each a key plus string arguments,
 * read by Jackson with unknown keys ignored; AuthenticationsRestService matches these keys after
 * RestErrorParser turns the raw response text into this type.
 */
package com.pelsatix.messenger.rest.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class RestError {

    /**
     * Null when the body has no errors key; the caller in this document checks for that before
     * looping.
     */
    private List<JsonError> errors;

    public List<JsonError> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(RestError.class.getSimpleName());
        builder.appendList(errors);
        return builder.build();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonError {

        /**
         * Values that go with the key; AuthenticationsRestService hands them to
         * SmartDeviceUnAuthorizedException.
         */
        private List<String> args;

        private String key;

        public List<String> getArgs() {
            return args;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonError.class.getSimpleName());
            builder.appendField("key", key);
            builder.appendField("args", args);
            return builder.build();
        }
    }
}
