/*
 * A mixin interface of default methods that turns backend and database date strings into Dates and
 * Dates into display text. Parsing goes through getDateFromString, which uses the US locale and
 * returns null for empty or unparseable text. Formatting goes through format, which uses the
 * default locale and returns an empty string for a null date. A bad input string therefore ends as
 * an empty result rather than an exception: formatToFullDate("x") parses to null and formats to
 * "". A new SimpleDateFormat is created on every call, so no formatter state is shared between
 * threads.
 */
package com.cymevo.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.banner.PreferenceStore;

/**
 * Date handling shared by screens and presenters. The backend sends dates as
 * "yyyy-MM-dd HH:mm:ss"; day lists read from the database come as "dd.MM.yyyy".
 */
public interface DateFormatter {

    /**
     * Patterns for SimpleDateFormat. CONFERENCE and DATABASE are the parse patterns, and
     * CONFERENCE also formats the current time; the others are display patterns.
     */
    enum Format {
        CONFERENCE("yyyy-MM-dd HH:mm:ss"),
        DATABASE("dd.MM.yyyy"),
        FULL_DATE("d MMMM yyyy, HH:mm"),
        SHORT_DATE("d MMM"),
        TAB_DATE("EEE d.M."),
        TIME("HH:mm");

        private final String pattern;

        Format(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    default String format(Date date, Format format) {
        return format(date, format.getPattern());
    }

    default String format(Date date, String pattern) {
        // Display text follows the device locale, so month and weekday names in FULL_DATE,
        // SHORT_DATE and TAB_DATE are localised.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    default String formatMillisToTimer(long millis) {
        // Hours are not wrapped, while minutes and seconds are taken modulo 60. For example,
        // 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "1:02:05".
        // 125,000 ms gives "02:05", with no hour part.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Null when the text is not a backend date.
     */
    default Date formatToConferenceDate(String date) {
        return getDateFromString(date, Format.CONFERENCE);
    }

    /**
     * Reads "dd.MM.yyyy" day strings and returns null on empty or unparseable text.
     */
    default Date formatToDateFromDatabaseString(String date) {
        return getDateFromString(date, Format.DATABASE);
    }

    default String formatToDateShort(Date date) {
        return format(date, Format.SHORT_DATE);
    }

    default String formatToFullDate(String date) {
        // For example, "2021-03-05 14:30:00" becomes "5 March 2021, 14:30" in an English locale.
        return format(formatToConferenceDate(date), Format.FULL_DATE);
    }

    default String formatToTabDate(String date) {
        // For example, "05.03.2021" becomes "Fri 5.3." in an English locale; bad input gives "".
        return format(formatToDateFromDatabaseString(date), Format.TAB_DATE);
    }

    default String formatToTime(Date date, PreferenceStore preferences) {
        // Always 24-hour HH:mm.
        return format(date, Format.TIME);
    }

    default Date getCurrentTimeAsDate() {
        return Calendar.getInstance().getTime();
    }

    default String getCurrentTimeAsString() {
        // The current time in the CONFERENCE pattern, the same one formatToConferenceDate parses.
        return format(getCurrentTimeAsDate(), Format.CONFERENCE);
    }

    default long getCurrentTimeInMills() {
        return System.currentTimeMillis();
    }

    default Date getDateFromString(String date, Format format) {
        // Both null and empty text return null before any parsing is tried.
        if (TextUtils.isEmpty(date)) return null;
        try {
            // DateFormat.parse accepts trailing text after a match. In the default lenient mode it
            // also rolls out-of-range fields over, so "32.01.2021" parses as 1 February.
            return new SimpleDateFormat(format.getPattern(), Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    default String getDateShort() {
        return formatToDateShort(getCurrentTimeAsDate());
    }

    default String getEndTime(PreferenceStore preferences) {
        return formatToTime(getEndsAt(), preferences);
    }

    /**
     * The end of today.
     */
    default Date getEndsAt() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    default String getStartTime(PreferenceStore preferences) {
        return formatToTime(getStartsAt(), preferences);
    }

    /**
     * The start of today.
     */
    default Date getStartsAt() {
        Calendar calendar = Calendar.getInstance();
        // All fields down to milliseconds are zeroed, giving exactly midnight in the default time
        // zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 0 when the text is not a backend date.
     */
    default long getTimeInMills(String date) {
        Date parsed = formatToConferenceDate(date);
        // Failure maps to 0, the same value as the epoch itself; for example, getTimeInMills("")
        // is 0.
        return parsed == null ? 0 : parsed.getTime();
    }

    default boolean isSameDay(Calendar first, Calendar second) {
        // Compares era, year and day of year, each in the calendar's own time zone, which is the
        // default zone when the calendars come from toCalendar.
        return isSameYear(first, second) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    default boolean isSameDay(Date first, Date second) {
        return isSameDay(toCalendar(first), toCalendar(second));
    }

    default boolean isSameYear(Calendar first, Calendar second) {
        // The era check keeps equal year numbers in different eras from matching.
        return first.get(Calendar.ERA) == second.get(Calendar.ERA) && first.get(Calendar.YEAR) == second.get(Calendar.YEAR);
    }

    default boolean isSameYear(Date first, Date second) {
        return isSameYear(toCalendar(first), toCalendar(second));
    }

    default boolean isToday(Date date) {
        // A null date gives false here before toCalendar is reached.
        return date != null && isSameDay(date, getCurrentTimeAsDate());
    }

    default Boolean isTodayDatabaseString(String date) {
        // The result is boxed but never null, because isToday returns a primitive.
        return isToday(formatToDateFromDatabaseString(date));
    }

    /**
     * Uses the default time zone and locale. Calendar.setTime dereferences the date, so callers
     * must pass a non-null value.
     */
    static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
