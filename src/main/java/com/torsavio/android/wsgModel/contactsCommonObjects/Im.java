/*
 * A plain holder whose toContentValues builds one IM row; only the address and type reach the row,
 * and preferred is kept but not written.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * One instant-messaging address for a contact; the WSG type names the service, which the IM row
 * keeps as its protocol in data5 (-1 custom, with the type as label in data6).
 */
public class Im {

   /**
    * The index of each name is the protocol code written to data5, so this order fixes the codes.
    */
   private static final String[] PROTOCOLS = { "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE", "ICQ", "JABBER" };

   private String type;
   private String address;
   private int preferred;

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

   public final ContentValues toContentValues() {
      ContentValues vals = new ContentValues();
      vals.put("mimetype", "vnd.vcast.cursor.item/im");
      // A null or empty address leaves data1 out of the row.
      if (!TextUtils.isEmpty(address)) {
         vals.put("data1", address);
      }
      int protocol = -1;
      // Case-insensitive match: "skype" gives data5=3, while "Signal" matches nothing and so gives
      // data5=-1 and data6="Signal"; a null type never matches and leaves data6 out.
      for (int i = 0; i < PROTOCOLS.length; i++) {
         if (PROTOCOLS[i].equalsIgnoreCase(type)) {
            protocol = i;
            break;
         }
      }
      vals.put("data5", protocol);
      if (protocol == -1 && type != null) {
         vals.put("data6", type);
      }
      return vals;
   }
}
