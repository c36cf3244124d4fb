/*
 * Holds the phone type codes and the string lookup that Telephone uses before writing a row's
 * type.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;

/**
 * WSG telephone types and the data2 type code each one gets in a phone row; types without a code
 * of their own are stored as custom (0) with the WSG type as label in data3.
 */
public enum TelephoneTypeEnum {
   HOME(1),
   MOBILE(2),
   BUSINESS(3),
   FAX(4),
   PAGER(6),
   OTHER(7),
   UNKNOWN(0);

   private final int rowType;

   private TelephoneTypeEnum(final int aRowType) {
      this.rowType = aRowType;
   }

   public final void setContentValuesType(final ContentValues vals, final String type) {
      vals.put("data2", rowType);
      if (rowType == 0 && type != null) {
         vals.put("data3", type);
      }
   }

   /**
    * The enum whose name equals the WSG type exactly, UNKNOWN for null or any other type.
    */
   public static TelephoneTypeEnum fromType(final String type) {
      for (TelephoneTypeEnum value : values()) {
         // UNKNOWN is skipped in the loop, yet the input "UNKNOWN" still ends as UNKNOWN through
         // the fall-through; "Fax" does not match FAX because equals is case-sensitive.
         if (value != UNKNOWN && value.toString().equals(type)) {
            return value;
         }
      }
      return UNKNOWN;
   }
}
