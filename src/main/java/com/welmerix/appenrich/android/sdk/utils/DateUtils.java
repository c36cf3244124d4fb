/*
 * Static helpers that read the clock, offset it by a number of minutes, and format epoch
 * milliseconds as UTC ISO 8601 text.
 */
package com.welmerix.appenrich.android.sdk.utils;

import com.welmerix.appenrich.android.sdk.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers; every time is in milliseconds since the epoch.
 */
public class DateUtils {

    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Private so the class is never instantiated.
     */
    private DateUtils() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Example: 60 minutes gives now + 3,600,000 ms.
     */
    public static long addMinsToNow(long minutes) {
        return now() + minutes * Constants.ONE_MINUTE_IN_MILLIS;
    }

    /**
     * UTC, e.g. 0 gives "1970-01-01T00:00:00.000Z". SimpleDateFormat is not thread safe, so each
     * call makes its own.
     */
    public static String dateToIso8601String(long time) {
        // Locale.US keeps the digits and separators the same whatever the device's locale. The
        // literal 'Z' is correct only because the zone is set to UTC on the next line.
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
