/*
 * Models one email entry and turns it into a ContentValues row for a contacts data table. The row
 * holds the fixed mimetype, the address when it is non-empty, and type values passed to the
 * EmailTypeEnum constant that matches the type string. The preferred flag and sort order stay on
 * the object only and never reach the row.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;
import android.text.TextUtils;

public class Email {

   private int preferred;
   private String address;
   private int sortOrder;
   private String type;

   public final String getType() {
      return type;
   }

   public final void setType(final String aType) {
      this.type = aType;
   }

   public final String getAddress() {
      return address;
   }

   public final void setAddress(final String aAddress) {
      this.address = aAddress;
   }

   public final int getPreferred() {
      return preferred;
   }

   public final void setPreferred(final int aPreferred) {
      this.preferred = aPreferred;
   }

   public final int getSortOrder() {
      return sortOrder;
   }

   public final void setSortOrder(final int aSortOrder) {
      this.sortOrder = aSortOrder;
   }

   public final ContentValues toContentValues() {
      ContentValues vals = new ContentValues();

      vals.put("mimetype",
              "vnd.vcast.cursor.item/email_v2");
      if (!TextUtils.isEmpty(address)) {
          vals.put("data1", address);
      }
	   // Checked in the order business, other, personal, home, with an exact match against each
	   // constant's toString. A null or unmatched type goes to UNKNOWN along with the raw string,
	   // so the type is always handled even when the address is missing.
	   if (EmailTypeEnum.BUSINESS.toString().equals(type)) {
	      EmailTypeEnum.BUSINESS.setContentValuesType(vals, type);
	   } else if (EmailTypeEnum.OTHER.toString().equals(type)) {
	      EmailTypeEnum.OTHER.setContentValuesType(vals, type);
       } else if (EmailTypeEnum.PERSONAL.toString().equals(type)) {
          EmailTypeEnum.PERSONAL.setContentValuesType(vals, type);
       } else if (EmailTypeEnum.HOME.toString().equals(type)) {
          EmailTypeEnum.HOME.setContentValuesType(vals, type);
	   } else {
	      EmailTypeEnum.UNKNOWN.setContentValuesType(vals, type);
	   }
	   return vals;
   }
}
