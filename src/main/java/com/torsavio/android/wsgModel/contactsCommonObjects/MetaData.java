/*
 * A plain holder with setters only; partialData starts false and contentLength 0 until a setter is
 * called.
 */
package com.torsavio.android.wsgModel.contactsCommonObjects;

/**
 * The meta block of a WSG contacts listing: whether the listing is partial and its content length.
 */
public class MetaData {

   private boolean partialData;
   private int contentLength;

   public final void setPartialData(final boolean aPartialData) {
      this.partialData = aPartialData;
   }

   public final void setContentLength(final int aContentLength) {
      this.contentLength = aContentLength;
   }
}
