/*
 * Maps a chosen address type to its row type code; the caller picks the constant, as there is no
 * lookup from a WSG string here.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;

/**
 * WSG address types and the data2 type code each one gets in a postal-address row; types without
 * a code of their own are stored as custom (0) with the WSG type as label in data3.
 */
public enum AddressTypeEnum {
   HOME(1),
   BUSINESS(2),
   OTHER(3),
   PRIMARY(0),
   PERSONAL(0),
   UNKNOWN(0);

   private final int rowType;

   private AddressTypeEnum(final int aRowType) {
      this.rowType = aRowType;
   }

   /**
    * PERSONAL with type "Personal" gives data2=0 and data3="Personal"; HOME gives only data2=1.
    */
   public final void setContentValuesType(final ContentValues vals, final String type) {
      vals.put("data2", rowType);
      if (rowType == 0 && type != null) {
         vals.put("data3", type);
      }
   }
}
