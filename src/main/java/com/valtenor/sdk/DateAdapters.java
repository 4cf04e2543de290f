/*
 * Bridges Gson and DateFormatter: dates are written as formatted strings and parsed back, and a
 * ParseException is rethrown as JsonParseException so deserialization fails on a malformed date.
 */
package com.valtenor.sdk;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.ParseException;
import java.util.Date;

/**
 * Gson adapters for dates in the API's DateFormatter form.
 */
class DateAdapters {
    static final JsonSerializer<Date> serializer = (date, type, context) -> new JsonPrimitive(DateFormatter.format(date));

    static final JsonDeserializer<Date> deserializer = (json, type, context) -> {
        try {
            return DateFormatter.parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    };
}
