/*
 * Turns contact date strings into VersitDate values. Three of the methods try a chain of
 * SimpleDateFormat patterns and differ only in which pattern they try first. Each attempt fetches
 * the one static formatter from getSimpelDateFormat, which changes its pattern, sets GMT and makes
 * it lenient again. A ParseException moves on to the next pattern, a null input returns null
 * without any attempt, and if every pattern fails the result is null. The RFC 3339 method uses
 * android.text.format.Time and Calendar instead of the formatter.
 */
package com.torsavio.android.sync.glue.utils;

import android.annotation.TargetApi;
import android.text.format.Time;

import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.glue.dao.DBMappingFields;
import com.torsavio.android.sync.glue.dao2x.Contacts2DAOImpl;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateFormatUtils implements DBMappingFields {

    /**
     * One formatter for the whole class; every caller receives and changes this same object.
     */
    private static SimpleDateFormat fSimpleDateFormat = null;

    /**
     * After the first call this returns the same object with a new pattern, so a reference
     * obtained earlier now parses with the new pattern too.
     */
    public static SimpleDateFormat getSimpelDateFormat(String format) {
        if (fSimpleDateFormat == null) {
            fSimpleDateFormat = new SimpleDateFormat(format);
        } else {
            fSimpleDateFormat.applyPattern(format);
        }
        fSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Leniency is reapplied on every call because getValueForDateTypeYYYYMMDD switches it off;
        // without this line later parses would stay strict. Lenient parsing rolls out-of-range
        // fields over, so "2020-13-01" with yyyy-MM-dd becomes 1 January 2021.
        fSimpleDateFormat.setLenient(true);
        return fSimpleDateFormat;
    }

    /**
     * Parses a date by trying yyyy-MM-dd first and then, one after another,
     * MM/dd/yyyy and the other known formats. Returns null if none of them matches.
     */
    @SuppressWarnings("deprecation")
    public static Object getValueForDateTypeSamsung(String value) {
        VersitDate parsedContactDate = null;
        try {
            if (value != null) {
                // Example: "03/15/2020" fails here at the '/' after the year digits "03", and the
                // MM/dd/yyyy attempt below then parses it as 15 March 2020 GMT.
                parsedContactDate = new VersitDate(getSimpelDateFormat("yyyy-MM-dd").parse(value).getTime(),
                                                   true);
            }
        } catch (ParseException ex) {
            try {
                parsedContactDate = new VersitDate(getSimpelDateFormat("MM/dd/yyyy").parse(value).getTime(),
                                                   true);
            } catch (ParseException exx) {

                try {
                    parsedContactDate = new VersitDate(getSimpelDateFormat("yyyyMMdd").parse(value).getTime(),
                                                       true);
                } catch (ParseException exception) {
                    try {
                        parsedContactDate = new VersitDate(getSimpelDateFormat("MMM dd yyyy").parse(value).getTime(),
                                                           true);
                    } catch (ParseException e) {
                        try {
                            parsedContactDate = new VersitDate(getSimpelDateFormat("EEE-MMM-dd-yyyy").parse(value).getTime(),
                                                               true);
                        } catch (ParseException e1) {
                            try {
                                parsedContactDate = new VersitDate(getSimpelDateFormat("EEE MMM dd yyyy").parse(value).getTime(),
                                                                   true);
                            } catch (ParseException e2) {
                                // Logs under the Contacts2DAOImpl tag, not under this class.
                                LogImpl.getInstance().error(Contacts2DAOImpl.class.getSimpleName(),
                                                            "DDD AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
                                e2.printStackTrace();
                                parsedContactDate = null;
                            }

                        }

                    }
                }
            }

        }
        return parsedContactDate;
    }

    /**
     * Same chain as getValueForDateTypeSamsung with the first two patterns swapped. When every
     * pattern fails, only a stack trace is printed and nothing is logged.
     */
    @SuppressWarnings("deprecation")
    public static Object getValueForDateTypeMMDDYYYY(String value) {

        VersitDate parsedContactDate = null;
        try {
            if (value != null) {
                parsedContactDate = new VersitDate(getSimpelDateFormat("MM/dd/yyyy").parse(value).getTime(),
                                                   true);
            }
        } catch (ParseException ex) {

            try {
                parsedContactDate = new VersitDate(getSimpelDateFormat("yyyy-MM-dd").parse(value).getTime(),
                                                   true);
            } catch (ParseException eee) {
                try {
                    parsedContactDate = new VersitDate(getSimpelDateFormat("yyyyMMdd").parse(value).getTime(),
                                                       true);
                } catch (ParseException e) {
                    try {
                        parsedContactDate = new VersitDate(getSimpelDateFormat("MMM dd yyyy").parse(value).getTime(),
                                                           true);
                    } catch (ParseException exception) {
                        try {
                            parsedContactDate = new VersitDate(getSimpelDateFormat("EEE-MMM-dd-yyyy").parse(value).getTime(),
                                                               true);
                        } catch (ParseException e1) {
                            try {
                                parsedContactDate = new VersitDate(getSimpelDateFormat("EEE MMM dd yyyy").parse(value).getTime(),
                                                                   true);
                            } catch (ParseException e2) {
                                e2.printStackTrace();
                                parsedContactDate = null;
                            }

                        }

                    }
                }
            }
        }

        return parsedContactDate;
    }

    /**
     * Strict compact pattern first, then the lenient chain. When every pattern fails, null is
     * returned without any log or stack trace.
     */
    @SuppressWarnings("deprecation")
    public static Object getValueForDateTypeYYYYMMDD(String value) {
        VersitDate parsedContactDate = null;
        try {
            if (value != null) {
                // Parsing is strict here, so input meant for a later format, for example
                // "2020-01-02", fails and falls through to that format.
                SimpleDateFormat compactFormat = getSimpelDateFormat("yyyyMMdd");
                // Strictness lasts only until the next getSimpelDateFormat call, which turns
                // leniency back on for every fallback. Example: "20200102" parses here to 2
                // January 2020 GMT.
                compactFormat.setLenient(false);
                parsedContactDate = new VersitDate(compactFormat.parse(value).getTime(),
                                                   true);
            }
        } catch (ParseException e1) {
            try {
                parsedContactDate = new VersitDate(getSimpelDateFormat("yyyy-MM-dd").parse(value).getTime(),
                                                   true);
            } catch (ParseException e2) {
                try {
                    parsedContactDate = new VersitDate(getSimpelDateFormat("MM/dd/yyyy").parse(value).getTime(),
                                                       true);
                } catch (ParseException e3) {
                    try {
                        parsedContactDate = new VersitDate(getSimpelDateFormat("MMM dd yyyy").parse(value).getTime(),
                                                           true);
                    } catch (ParseException e4) {
                        try {
                            parsedContactDate = new VersitDate(getSimpelDateFormat("EEE-MMM-dd-yyyy").parse(value).getTime(),
                                                               true);
                        } catch (ParseException e5) {
                            try {
                                parsedContactDate = new VersitDate(getSimpelDateFormat("EEE MMM dd yyyy").parse(value).getTime(),
                                                                   true);
                            } catch (ParseException exception) {
                                parsedContactDate = null;
                            }

                        }
                    }
                }
            }
        }
        return parsedContactDate;
    }

    /**
     * Time.parse3339 throws its own runtime exception on malformed input, and nothing here catches
     * it, so it reaches the caller; only a null value returns null.
     */
    @TargetApi(3)
    public static Object getValueforDateType3339(String value) {
        // parse the RFC 3339 value into UTC fields, then move the calendar to the device time zone
        VersitDate parsedContactDate = null;
        if (value != null) {
            Time formated3339Date = new Time();
            formated3339Date.parse3339(value);
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
            TimeZone currentDevice = TimeZone.getTimeZone(Time.getCurrentTimezone());
            Calendar calendar_UTC = Calendar.getInstance(utcTimeZone);
            // Time.month and Calendar's month are both zero-based, so the value passes through
            // unchanged. Example: "2020-03-15T10:00:00Z" sets 2020, 2, 15, 10, 0, 0.
            calendar_UTC.set(formated3339Date.year, formated3339Date.month, formated3339Date.monthDay,
                             formated3339Date.hour, formated3339Date.minute, formated3339Date.second);
            // The six-field set does not touch milliseconds, which would otherwise keep the value
            // taken from the current time by getInstance.
            calendar_UTC.set(Calendar.MILLISECOND, 0);
            // forces the fields to be computed in UTC before the time zone changes
            calendar_UTC.get(Calendar.HOUR_OF_DAY);
            calendar_UTC.setTimeZone(currentDevice);
            parsedContactDate = new VersitDate(calendar_UTC.getTime(), false);
        }
        return parsedContactDate;
    }
}
