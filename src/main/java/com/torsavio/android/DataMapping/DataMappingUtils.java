/*
 * Turns one contact data row from a Cursor into a DatabaseField, choosing a mapper by comparing
 * the row's MIME type string. Most types are handed to static CsContactMapper methods, while
 * addresses go through the passed mapper instance. Organization rows instead append their fields
 * straight to the given vector and return nothing.
 */
package com.torsavio.android.DataMapping;

import android.database.Cursor;
import android.text.TextUtils;

import com.torsavio.android.share.CsContactMapper;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.Vector;

public class DataMappingUtils {
  public static DatabaseField mapCursorToField(Cursor dataCursor,
      Vector<DatabaseField> fields,
      CsContactMapper contactMapper,
      String mimeType) {
    DatabaseField ret = null;

    if (mimeType != null) {

      if (mimeType.equals("vnd.vcast.cursor.item/phone_v2")) {
        ret = CsContactMapper.mapPhone(dataCursor);
      }

      else if (mimeType.equals("vnd.vcast.cursor.item/email_v2")) {
        ret = CsContactMapper.mapEmail(dataCursor);
      }

      else if (mimeType.equals("vnd.vcast.cursor.item/nickname")) {
        ret = CsContactMapper.mapNickname(dataCursor);
      }

      else if (mimeType.equals("vnd.vcast.cursor.item/im")) {
        ret = CsContactMapper.mapIm(dataCursor);
      }

      else if (mimeType.equals("vnd.vcast.cursor.item/website")) {
        ret = CsContactMapper.mapWebsite(dataCursor);
      }

      else if (mimeType.equals("vnd.vcast.cursor.item/contact_event")) {

        ret = CsContactMapper.mapEvent(dataCursor);

      }

      else if (mimeType.equals("vnd.vcast.cursor.item/postal-address_v2")) {

        // Only this branch uses the contactMapper argument, so callers may pass null only when the
        // row is not an address.
        ret = contactMapper.mapAddress(dataCursor);

      } else if (mimeType.equals("vnd.vcast.cursor.item/organization")) {

        //region "Org mapping"
        // organization fields are added to the given vector; nothing is returned

        String companyName = "";
        // The column name is built by string concatenation, so "data"+1 reads column "data1" and
        // "data"+4 below reads "data4".
        companyName = dataCursor.getString(dataCursor.getColumnIndex("data"+1));
        // TextUtils.isEmpty covers both null and "", so a missing company adds no field.
        if (!TextUtils.isEmpty(companyName)) {
          Vector Orgcont2 = new Vector();
          DatabaseFieldImpl Orgcont = new DatabaseFieldImpl(19, companyName);
          Orgcont2.addElement(Orgcont);
          // The company field is wrapped in a one-element Vector, and that Vector is the value of
          // the outer field.
          DatabaseFieldImpl provideridentifiertypeField = new DatabaseFieldImpl(18, Orgcont2);
          fields.addElement(provideridentifiertypeField);
        }
        String jobtitle = dataCursor.getString(dataCursor.getColumnIndex("data" + 4));

        if (!TextUtils.isEmpty(jobtitle)) {
          DatabaseField lastField = new DatabaseFieldImpl(21, jobtitle);
          fields.addElement(lastField);
        }
        //endregion
      } else if (mimeType.equals("vnd.vcast.cursor.item/name")) {
        ret = CsContactMapper.mapName(dataCursor);
      }

      else if (mimeType.equals("vnd.vcast.cursor.item/note")) {
        ret = CsContactMapper.mapNote(dataCursor);
      }

    }
    // Null is returned for organization rows, for unmatched MIME types and for a null mimeType, so
    // callers must check the vector for organization data.
    return ret;
  }
}
