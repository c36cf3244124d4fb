/*
 * Pairs an item with its list position, so a late response can be matched against the shown
 * position or used to retry.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

class PictureViewActivity$ImageRequestTag
{
  DescriptionItem item;
  int position;

  public PictureViewActivity$ImageRequestTag(DescriptionItem paramDescriptionItem, int position)
  {
    this.item = paramDescriptionItem;
    this.position = position;
  }
}
