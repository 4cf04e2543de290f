package com.valtenor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 in UTC with milliseconds, e.g. 2021-03-01T09:30:00.000Z: the form the API sends and
 * takes in query parameters.
 */
class DateFormatter {
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return date == null ? null : newFormat().format(date);
    }

    public static Date parse(String text) throws ParseException {
        return newFormat().parse(text);
    }
}
