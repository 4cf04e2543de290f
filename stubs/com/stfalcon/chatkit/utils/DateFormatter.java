/*
 * Stand-in for ChatKit (not served): the date helpers the app calls.
 */
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(Date date, Template template) {
        return format(date, template.getTemplate());
    }

    public static String format(Date date, String format) {
        if (date == null) return "";
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance().getTime());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime());
    }

    public static boolean isCurrentYear(Date date) {
        return isSameYear(date, Calendar.getInstance().getTime());
    }

    private static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = calendar(date1);
        Calendar c2 = calendar(date2);
        return isSameYear(date1, date2) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSameYear(Date date1, Date date2) {
        return calendar(date1).get(Calendar.YEAR) == calendar(date2).get(Calendar.YEAR);
    }

    private static Calendar calendar(Date date) {
        if (date == null) throw new IllegalArgumentException("Dates must not be null");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Only two of ChatKit's templates exist here; ChatKit also has a day-and-month template
     * without the year.
     */
    public enum Template {
        STRING_DAY_MONTH_YEAR("d MMMM yyyy"),
        TIME("HH:mm");

        private final String template;

        Template(String template) {
            this.template = template;
        }

        public String getTemplate() {
            return template;
        }
    }

    /** Turns a dialog's last message date into the text its row shows. */
    public interface Formatter {
        String format(Date date);
    }
}
