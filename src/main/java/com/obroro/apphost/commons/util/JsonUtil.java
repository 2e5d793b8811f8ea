/*
 * Turns a JSON payload into an instance of the requested class, such as an event ticket.
 */
package com.obroro.apphost.commons.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;

public final class JsonUtil {

    /**
     * Maps the JSON to the class; the Joda module reads the tickets' Joda date-time fields. A
     * failure is rethrown unchecked.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // A new mapper is built on every call, so no configuration or state carries over between
        // calls.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JodaModule());
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException ex) {
            // Wrapping spares callers the checked IOException, and the original exception stays as
            // the cause.
            throw new RuntimeException(ex);
        }
    }
}
