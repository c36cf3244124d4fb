/*
 * Formats dates on Android with SimpleDateFormat.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class AndroidDateFormatter implements DateFormatter {

    /**
     * A new formatter is built for every call, so no SimpleDateFormat is ever shared between
     * threads. The US locale keeps digits and month names independent of the device language.
     */
    @Override
    public final String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
