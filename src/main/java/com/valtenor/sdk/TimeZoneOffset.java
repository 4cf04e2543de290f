/*
 * Returns the device's current offset from UTC as text such as "+0200".
 */
package com.valtenor.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class TimeZoneOffset {

    static Locale locale = Locale.getDefault();
    static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    public static String getUtcOffset() {
        Calendar cal = Calendar.getInstance(utcTimeZone, locale);

        // The formatter has no zone set, so it formats in the default zone; the UTC calendar only
        // supplies the current instant.
        SimpleDateFormat gmt = new SimpleDateFormat("Z", locale);
        return gmt.format(cal.getTime());
    }
}
