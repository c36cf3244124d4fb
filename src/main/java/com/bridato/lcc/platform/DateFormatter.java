/*
 * Formats dates as text through a formatter the platform supplies.
 */
package com.bridato.lcc.platform;

import java.util.Date;

public interface DateFormatter {

    /**
     * Formats the date with a SimpleDateFormat pattern.
     */
    String format(Date date, String pattern);
}
