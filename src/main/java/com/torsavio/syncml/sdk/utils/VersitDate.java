/*
 * Extends Date with a UTC flag, which parseDate sets and the recurrence encoder passes to
 * formatDateTime. hashCode and equals include the flag, so the same instant with different flags
 * is unequal, and equals also requires the same class.
 */
package com.torsavio.syncml.sdk.utils;

import java.util.Date;

public class VersitDate extends Date {
  private boolean isUTC;

  public VersitDate(Date date, boolean isUTC) {
    this(date.getTime(), isUTC);
  }

  public VersitDate(long time, boolean isUTC) {
    super(time);
    this.isUTC = isUTC;
  }

  public boolean isUTC() {
    return isUTC;
  }

  public void setUTC(boolean b) {
    isUTC = b;
  }

  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (isUTC ? 1231 : 1237);
    return result;
  }

  public boolean equals(Object obj) {
    boolean equals = true;
    if (this == obj) {
      equals = true;
    } else if (!super.equals(obj)) {
      equals = false;
    } else if (getClass() != obj.getClass()) {
      equals = false;
    } else {
      equals = (isUTC == ((VersitDate) obj).isUTC);
    }
    return equals;
  }
}
