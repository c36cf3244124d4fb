/*
 * Converts a RecurrencePattern to and from a compact space-separated rule string. The string holds
 * a type code with the interval, then day numbers or two-letter weekday names, then an end marker.
 * Weekdays are a bit mask, with bit 0 for Sunday through bit 6 for Saturday, matched against a
 * shared name table. End markers are #0 for no end, #n for a count, or an end date-time that is
 * written and read through VersitDateFormat.
 */
package com.torsavio.syncml.sdk.utils;

import com.torsavio.syncml.sdk.database.RecurrencePattern;

public final class VersitCodecRecurrence {
  private VersitCodecRecurrence() {
  }

  public static String encodeRecurrence(RecurrencePattern pattern) {
    StringBuilder builder = new StringBuilder();
    switch (pattern.getType()) {
    case 1: // daily
      builder.append('D').append(pattern.getInterval()).append(' ');
      break;
    case 2: // weekly
      builder.append('W').append(pattern.getInterval()).append(' ').append(
          weekdaysToString(pattern.getDayOfWeek()));
      break;
    case 3: // monthly by day
      builder.append("MD").append(pattern.getInterval()).append(' ').append(pattern.getDayOfMonth())
          .append(' ');
      break;
    case 4: // monthly by position
    case 6: // yearly by position
      // Yearly by position is written as monthly by position every 12 months. For example, type 6
      // with instance 2, Tuesday and no end gives 'MP12 2+ TU #0', which decoding reads back as
      // type 4 with interval 12.
      builder.append("MP").append(pattern.getType() == 6 ? 12
          : pattern.getInterval()).append(' ').append(pattern.getInstance()).append("+ ").append(
          weekdaysToString(pattern.getDayOfWeek()));
      break;
    case 5: // yearly by month
      builder.append("YM").append(pattern.getInterval()).append(' ');
      break;
    default:
      throw new IllegalArgumentException("unknown recurrence type");
    }

    // if no end is specified, we want to indicate this explicitly in the
    // encoded pattern
    if (pattern.getEndType() == 0) {
      builder.append("#0");
    } else if (pattern.getEndType() == 2) {
      builder.append('#').append(pattern.getOccurrences());
    } else {
      builder.append(VersitDateFormat.formatDateTime(pattern.getEndDate(), pattern.getEndDate()
          .isUTC()));
    }

    return builder.toString();
  }

  private static String weekdaysToString(int dow) {
    StringBuilder weekdays = new StringBuilder();
    for (int i = 0; i < 7; i++) {
      // Each set bit adds a three-character slice, so mask 34 (bits 1 and 5) gives 'MO FR '.
      if ((dow >> i & 1) != 0) weekdays.append("SU MO TU WE TH FR SA ".substring(i * 3, i * 3 + 3));
    }
    return weekdays.toString();
  }

  public static RecurrencePattern decodeRecurrence(String recur) {
    RecurrencePattern pattern = new RecurrencePattern();
    StringTokenizerStrict st = new StringTokenizerStrict(recur, ' ');

    // parse type and interval
    String freqStr = st.nextToken();
    int numberPos;
    // The interval number starts at index 1 for the D and W codes and at index 2 for the M and Y
    // codes.
    switch (freqStr.charAt(0)) {
    case 'D':
      pattern.setType(1);
      numberPos = 1;
      break;
    case 'W':
      pattern.setType(2);
      numberPos = 1;
      break;
    case 'M':
      numberPos = 2;
      switch (freqStr.charAt(1)) {
      case 'D':
        pattern.setType(3);
        break;
      case 'P':
        pattern.setType(4);
        break;
      default:
        throw new IllegalArgumentException("unknown recurrence type:" + freqStr);
      }
      break;
    case 'Y':
      pattern.setType(5);
      numberPos = 2;
      break;
    default:
      throw new IllegalArgumentException("unknown recurrence type:" + freqStr);
    }
    pattern.setInterval(Integer.parseInt(freqStr.substring(numberPos)));

    // parse optional instance, day and end
    String s;
    while (st.hasMoreTokens()) {
      s = st.nextToken();
      // Tokens longer than three characters, or starting with #, are end markers; weekday names
      // and numbers such as 2+ fit in three characters.
      if (s.length() > 3 || s.charAt(0) == '#') {
        if (s.charAt(0) == '#') {
          if (s.charAt(1) == '0') {
            pattern.setEndType(0);
          } else {
            pattern.setEndType(2);
            pattern.setOccurrences(Integer.parseInt(s.substring(1)));
          }
        } else {
          pattern.setEndType(1);
          pattern.setEndDate(VersitDateFormat.parseDate(s, false));
        }
      } else if (s.charAt(0) < 'A' || s.charAt(0) > 'Z') {
        int value;
        if (s.charAt(s.length() - 1) == '-') {
          value = Integer.parseInt(s.substring(0, s.length() - 1)) * -1;
        } else if (s.charAt(s.length() - 1) == '+') {
          value = Integer.parseInt(s.substring(0, s.length() - 1));
        } else {
          value = Integer.parseInt(s);
        }
        if (pattern.getType() == 4) pattern.setInstance(value);
        else pattern.setDayOfMonth(value);
      } else {
        // Matches on the first two characters and ORs that weekday's bit into the mask; names that
        // don't match are skipped.
        for (int i = 0; i < 7; i++) {
          if (s.charAt(0) == "SU MO TU WE TH FR SA ".charAt(i * 3)
              && s.charAt(1) == "SU MO TU WE TH FR SA ".charAt(i * 3 + 1)) {
            pattern.setDayOfWeek(pattern.getDayOfWeek() | 1 << i);
            break;
          }
        }
      }
    }
    return pattern;
  }

}
