/*
 * Non-instantiable holder of static helpers; isNullOrEmpty is true only for null or zero-length
 * strings, so whitespace-only text counts as content.
 */
package com.torsavio.android.LangUtils;

import java.util.Calendar;
import java.util.Random;

public final class LangUtils {
  private static Random random = new Random();

  private static final Calendar calendar = Calendar.getInstance();

  private LangUtils() {
  }

  public static boolean isNullOrEmpty(final String value) {
    if (value == null || value.length() == 0) {
      return true;
    }
    return false;
  }

}
