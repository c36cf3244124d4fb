/*
 * Holds one web page of a contact as plain fields and turns it into a ContentValues row for a
 * contact data table. Only the url and the type reach the row; preferred and sortOrder are kept in
 * the object but not written.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * One web page of a contact; the website row keeps its kind in data2 as the sync field id (22
 * work, 23 home, 24 other) that the contact mapper reads back.
 */
public class WebPage {

   private String type;
   private String url;
   private int preferred;
   private int sortOrder;

   public final String getType() {
      return type;
   }

   public final void setType(final String aType) {
      this.type = aType;
   }

   public final String getUrl() {
      return url;
   }

   public final void setUrl(final String aUrl) {
      this.url = aUrl;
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
      vals.put("mimetype", "vnd.vcast.cursor.item/website");
      // A null or empty url leaves data1 out of the row rather than storing an empty value.
      if (!TextUtils.isEmpty(url)) {
         vals.put("data1", url);
      }
      int kind;
      // Type matching ignores case, and a null type falls through to 24; for example "work" gives
      // 22, "Personal" gives 23 and "blog" gives 24.
      if ("BUSINESS".equalsIgnoreCase(type) || "WORK".equalsIgnoreCase(type)) {
         kind = 22;
      } else if ("HOME".equalsIgnoreCase(type) || "PERSONAL".equalsIgnoreCase(type)) {
         kind = 23;
      } else {
         kind = 24;
      }
      vals.put("data2", kind);
      return vals;
   }
}
