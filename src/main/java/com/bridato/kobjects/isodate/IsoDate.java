/*
 * Formats and parses ISO 8601 text through a Calendar fixed to UTC. The type argument is a bit
 * mask choosing the date half, the time half, or both. Parsing reads the fields at fixed offsets,
 * applies an optional zone offset to the UTC instant, and builds the Date from milliseconds.
 */
package com.bridato.kobjects.isodate;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * ISO 8601 dates as the services write them: 2012-03-04, 05:06:07.890Z, or both joined by 'T'.
 * Written dates are in UTC; read ones may carry Z, +hh:mm or +hhmm, and no zone means UTC.
 */
public class IsoDate {
    /**
     * These are bits: DATE_TIME is DATE | TIME (1 | 2 = 3), so each half is tested with a mask.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    public static String dateToString(Date date, int type) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        StringBuffer buffer = new StringBuffer();
        if ((type & DATE) != 0) {
            append(buffer, c.get(Calendar.YEAR), 4);
            buffer.append('-');
            // Calendar months start at 0, so January is written as 01.
            append(buffer, c.get(Calendar.MONTH) + 1, 2);
            buffer.append('-');
            append(buffer, c.get(Calendar.DAY_OF_MONTH), 2);
            // The 'T' separator is written only when both halves follow.
            if (type == DATE_TIME) {
                buffer.append('T');
            }
        }
        if ((type & TIME) != 0) {
            append(buffer, c.get(Calendar.HOUR_OF_DAY), 2);
            buffer.append(':');
            append(buffer, c.get(Calendar.MINUTE), 2);
            buffer.append(':');
            append(buffer, c.get(Calendar.SECOND), 2);
            buffer.append('.');
            // Milliseconds are padded to three digits, so 7 is written as "007".
            append(buffer, c.get(Calendar.MILLISECOND), 3);
            // The Calendar is in UTC, so the written time always carries 'Z'.
            buffer.append('Z');
        }
        return buffer.toString();
    }

    public static Date stringToDate(String text, int type) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Fields that are not set keep the Calendar defaults, so text with only a time falls on
        // 1970-01-01 UTC.
        c.clear();
        int pos = 0;
        if ((type & DATE) != 0) {
            // Fixed positions are used: year 0-3, month 5-6, day 8-9. The separator characters are
            // never checked.
            c.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
            c.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
            pos = 10;
            // A DATE_TIME text with only the date part, 10 characters, gives midnight UTC.
            if (type != DATE_TIME || text.length() < 11) {
                return c.getTime();
            }
            pos = 11;
        }
        // After the date, pos is 11 (past the 'T'); for text with only a time it is 0. Hours and
        // minutes are required, and seconds are optional.
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(pos, pos + 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(text.substring(pos + 3, pos + 5)));
        pos += 5;
        if (pos < text.length() && text.charAt(pos) == ':') {
            c.set(Calendar.SECOND, Integer.parseInt(text.substring(pos + 1, pos + 3)));
            pos += 3;
        }
        if (pos < text.length() && text.charAt(pos) == '.') {
            int end = pos + 1;
            while (end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            // Any number of fraction digits is padded or cut to three: ".5" gives "500"
            // milliseconds and ".123456" gives "123".
            String fraction = (text.substring(pos + 1, end) + "000").substring(0, 3);
            c.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            pos = end;
        }
        // The fields are read as UTC, and a zone offset is then taken off the instant.
        long millis = c.getTimeInMillis();
        if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            // For example, "+05:30" becomes "0530", which is 330 minutes, so 19,800,000 ms are
            // subtracted. "-02" is 120 minutes and is added. 'Z' matches neither sign and leaves
            // UTC.
            String zone = text.substring(pos + 1).replace(":", "");
            int offset = Integer.parseInt(zone.substring(0, 2)) * 60
                    + (zone.length() >= 4 ? Integer.parseInt(zone.substring(2, 4)) : 0);
            millis -= (text.charAt(pos) == '+' ? 1 : -1) * offset * 60000L;
        }
        return new Date(millis);
    }

    /**
     * Pads on the left with zeros up to the digit count; longer numbers are kept whole.
     */
    private static void append(StringBuffer buffer, int value, int digits) {
        String s = Integer.toString(value);
        for (int i = s.length(); i < digits; i++) {
            buffer.append('0');
        }
        buffer.append(s);
    }
}
