/*
 * A holder for one phone entry. Only the number and type reach the row; carrier, user id, its
 * hidden flag, preferred and sort order are kept but not written.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * One telephone entry for a contact; toContentValues turns it into a phone row.
 */
public class Telephone {

   private String type;
   private String number;
   private String carrier;
   private String userId;
   private boolean userIdHidden;
   private int preferred;
   private int sortOrder;

   public final String getType() {
      return type;
   }

   public final void setType(final String aType) {
      this.type = aType;
   }

   public final String getNumber() {
      return number;
   }

   public final void setNumber(final String aNumber) {
      this.number = aNumber;
   }

   public final void setCarrier(final String aCarrier) {
      this.carrier = aCarrier;
   }

   public final void setUserId(final String aUserId) {
      this.userId = aUserId;
   }

   public final void setUserIdHidden(final boolean aUserIdHidden) {
      this.userIdHidden = aUserIdHidden;
   }

   public final int getPreferred() {
      return preferred;
   }

   public final void setPreferred(final int aPreferred) {
      this.preferred = aPreferred;
   }

   public final void setSortOrder(final int aSortOrder) {
      this.sortOrder = aSortOrder;
   }

   public final ContentValues toContentValues() {
      ContentValues vals = new ContentValues();
      vals.put("mimetype", "vnd.vcast.cursor.item/phone_v2");
      // A null or empty number leaves data1 out of the row.
      if (!TextUtils.isEmpty(number)) {
         vals.put("data1", number);
      }
      // The type lookup is exact and case-sensitive: "MOBILE" gives data2=2, while "mobile" falls
      // to UNKNOWN and gives data2=0 with data3="mobile"; a null type gives data2=0 and no data3.
      TelephoneTypeEnum.fromType(type).setContentValuesType(vals, type);
      return vals;
   }
}
