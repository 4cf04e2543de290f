package com.valtenor.sdk;

import java.util.Date;

class DateUtils {
    /**
     * Checks if the date is older than 30 minutes
     *
     * @param date The date
     * @return boolean value if older than 30 minutes
     */
    public static boolean isStale(
            Date date) {
        if (date == null) {
            return true;
        }
        // Age is truncated to whole seconds and must exceed 1800; null counts as stale.
        return (System.currentTimeMillis() - date.getTime()) / 1000 > 60 * 30;
    }
}
