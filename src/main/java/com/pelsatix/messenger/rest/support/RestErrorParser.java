/*
 * A static helper that binds an error response body to RestError using a fresh Jackson
 * ObjectMapper, turning any IOException into a RestJsonParseException that carries the raw text.
 */
package com.pelsatix.messenger.rest.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsatix.messenger.rest.RestJsonParseException;
import com.pelsatix.messenger.rest.resource.RestError;

import java.io.IOException;

public class RestErrorParser {

    private RestErrorParser() {
    }

    public static RestError parse(String errorJsonText){
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(errorJsonText, RestError.class);
        } catch (IOException e) {
            throw new RestJsonParseException(errorJsonText);
        }
    }
}
