/*
 * Sets the favourite menu icon to one of two drawables according to isFavorite, and does nothing
 * while the menu item is still null.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;

class PictureViewActivity$2 implements Runnable
{
  final PictureViewActivity activity;

  PictureViewActivity$2(PictureViewActivity paramPictureViewActivity)
  {
    this.activity = paramPictureViewActivity;
  }

  @Override
  public void run()
  {
    if (this.activity.favoriteMenuItem != null)
    {
      if (this.activity.isFavorite)
      {
        this.activity.favoriteMenuItem.setIcon(R.drawable.ic_014d);
      }
      else
      {
        this.activity.favoriteMenuItem.setIcon(R.drawable.ic_0148);
      }
    }
  }
}
