/*
 * Writes dates as yyyyMMdd and date-times as yyyyMMddTHHmmss, with a trailing Z in UTC, and parses
 * both back into VersitDate. It uses GMT for UTC and the default time zone otherwise. Year 1600 is
 * written as 0000, and 0000 is read back as 1600, so that value round-trips.
 */
package com.torsavio.syncml.sdk.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class VersitDateFormat {
  private VersitDateFormat() {
    
  }
  /**
   * Left-pads with zeros to size digits but never truncates, so 7 with size 2 gives 07.
   */
  static private void appendPadded(StringBuffer buf, int num, int size) {
    int numSize = String.valueOf(num).length();
    numSize = size - numSize;
    while (numSize > 0) {
      buf.append('0');
      numSize--;
    }
    buf.append(num);
  }

  static public String formatDate(Date date, boolean utc) {
    Calendar cal = Calendar.getInstance();
    if (utc) cal.setTimeZone(TimeZone.getTimeZone("GMT"));

    cal.setTime(date);
    String year = String.valueOf(cal.get(Calendar.YEAR));

    StringBuffer str = new StringBuffer();
    if (year.equals("1600")) str.append("0000");
    else appendPadded(str, cal.get(Calendar.YEAR), 4);
    // Calendar months count from 0, hence the +1 here and the -1 when parsing.
    appendPadded(str, cal.get(Calendar.MONTH) + 1, 2);
    appendPadded(str, cal.get(Calendar.DATE), 2);

    return str.toString();
  }

  static public String formatDateTime(Date date, boolean utc) {
    Calendar cal = Calendar.getInstance();
    if (utc) cal.setTimeZone(TimeZone.getTimeZone("GMT"));

    cal.setTime(date);

    StringBuffer str = new StringBuffer();
    String year = String.valueOf(cal.get(Calendar.YEAR));
    if (year.equals("1600")) str.append("0000");
    else appendPadded(str, cal.get(Calendar.YEAR), 4);
    appendPadded(str, cal.get(Calendar.MONTH) + 1, 2);
    appendPadded(str, cal.get(Calendar.DATE), 2);
    str.append('T');
    appendPadded(str, cal.get(Calendar.HOUR_OF_DAY), 2);
    appendPadded(str, cal.get(Calendar.MINUTE), 2);
    appendPadded(str, cal.get(Calendar.SECOND), 2);
    if (utc) str.append('Z');

    return str.toString();
  }

  static public VersitDate parseDate(String s, boolean utc) {
    int year, month, date;
    int hour, minute, second;
    // they all have the same 8-char beginning
    if (s.length() < 8) throw new IllegalArgumentException("malformed date '" + s + "'");
    year = ((s.substring(0, 4).equals("0000"))) ? 1600 : Integer.valueOf(s.substring(0, 4))
        .intValue();
    month = Integer.valueOf(s.substring(4, 6)).intValue();
    date = Integer.valueOf(s.substring(6, 8)).intValue();

    // Any string of 15 or more characters is read as a date-time, and the character at index 8 is
    // not read. A Z at index 15 forces UTC and its absence forces local time, overriding the utc
    // argument.
    if (s.length() >= 15) {
      hour = Integer.valueOf(s.substring(9, 11)).intValue();
      minute = Integer.valueOf(s.substring(11, 13)).intValue();
      second = Integer.valueOf(s.substring(13, 15)).intValue();
      if (s.length() > 15 && s.charAt(15) == 'Z') utc = true;
      else utc = false;
    } else {
      hour = minute = second = 0;
    }

    Calendar cal = Calendar.getInstance();

    if (utc) cal.setTimeZone(TimeZone.getTimeZone("GMT"));
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DATE, date);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, second);
    // Clears the milliseconds that Calendar.getInstance carries over from the current time.
    cal.set(Calendar.MILLISECOND, 0);
    return new VersitDate(cal.getTime(), utc);
  }
}
