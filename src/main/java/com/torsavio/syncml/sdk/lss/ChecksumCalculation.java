/*
 * Defines int checksums for a whole database item and for its photo field.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseItem;

public interface ChecksumCalculation
{
  public int calculate(DatabaseItem item);

  public int calculatePhotoField(DatabaseItem item);
}
