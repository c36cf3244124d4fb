/*
 * Models one postal address and turns it into a ContentValues row for a contacts data table.
 * Setters fill the fields. toContentValues then writes the fixed mimetype, passes the type to the
 * matching AddressTypeEnum constant, and adds each non-empty part under its own data column. The
 * id, label and preferred flag stay on the object and never reach that row.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

import android.content.ContentValues;
import android.text.TextUtils;

public class Address {

   private String poBox;
   private String type;
   private String addressLabel;
   private String city;
   private String region;
   private String postalCode;
   private String country;
   private int addressId;
   private String street;
   private int preferred;

   public final String getAddressLabel() {
       return addressLabel;
   }

   public final void setAddressLabel(final String aAddressLabel) {
       this.addressLabel = aAddressLabel;
   }

   public final String getCity() {
       return city;
   }

   public final void setCity(final String aCity) {
       this.city = aCity;
   }

   public final String getCountry() {
      return country;
   }

   public final void setCountry(final String aCountry) {
      this.country = aCountry;
   }

   public final int getPreferred() {
       return preferred;
   }

   public final void setPreferred(final int aPreferred) {
       this.preferred = aPreferred;
   }

   public final String getPoBox() {
       return poBox;
   }

   public final void setPoBox(final String aPoBox) {
       this.poBox = aPoBox;
   }

   public final int getAddressId() {
       return addressId;
   }

   public final void setAddressId(final int aAddressId) {
       this.addressId = aAddressId;
   }

   public final String getRegion() {
       return region;
   }

   public final void setRegion(final String aRegion) {
       this.region = aRegion;
   }

   public final String getStreet() {
       return street;
   }

   public final void setStreet(final String aStreet) {
       this.street = aStreet;
   }

   public final String getType() {
       return type;
   }

   public final void setType(final String aType) {
      this.type = aType;
   }

   public final String getPostalCode() {
       return postalCode;
   }

   public final void setPostalCode(final String aPostalCode) {
       this.postalCode = aPostalCode;
   }

   /**
    * Builds a fresh ContentValues on each call. Null or empty parts are skipped rather than
    * stored, so a missing part leaves its column out of the row entirely.
    */
   public final ContentValues toContentValues() {
      ContentValues vals = new ContentValues();
      vals.put("mimetype", "vnd.vcast.cursor.item/postal-address_v2");
      // The type string is compared with each constant's toString in this order: home, business,
      // other, primary, personal. A null type, or text that matches none of them, falls through to
      // UNKNOWN, which still receives the raw string. The match is exact, so case must agree.
      if (AddressTypeEnum.HOME.toString().equals(type)) {
          AddressTypeEnum.HOME.setContentValuesType(vals, type);
      } else if (AddressTypeEnum.BUSINESS.toString().equals(type)) {
          AddressTypeEnum.BUSINESS.setContentValuesType(vals, type);
      } else if (AddressTypeEnum.OTHER.toString().equals(type)) {
          AddressTypeEnum.OTHER.setContentValuesType(vals, type);
      } else if (AddressTypeEnum.PRIMARY.toString().equals(type)) {
          AddressTypeEnum.PRIMARY.setContentValuesType(vals, type);
      } else if (AddressTypeEnum.PERSONAL.toString().equals(type)) {
          AddressTypeEnum.PERSONAL.setContentValuesType(vals, type);
      } else {
          AddressTypeEnum.UNKNOWN.setContentValuesType(vals, type);
      }
      // Street goes to data4, PO box to data5, city to data7, region to data8, postal code to
      // data9 and country to data10. For example, an address with only a city set yields the
      // mimetype, the type values and data7.
      if (!TextUtils.isEmpty(street)) {
         vals.put("data4", street);
      }
      if (!TextUtils.isEmpty(poBox)) {
         vals.put("data5", poBox);
      }
      if (!TextUtils.isEmpty(city)) {
         vals.put("data7", city);
      }
      if (!TextUtils.isEmpty(region)) {
         vals.put("data8", region);
      }
      if (!TextUtils.isEmpty(postalCode)) {
         vals.put("data9", postalCode);
      }
      if (!TextUtils.isEmpty(country)) {
         vals.put("data10", country);
      }
      return vals;
   }
}
