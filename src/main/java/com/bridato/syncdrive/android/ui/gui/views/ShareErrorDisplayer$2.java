/*
 * Click listener that finishes the activity held by its displayer field whenever a dialog button
 * is pressed.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.content.DialogInterface;

class ShareErrorDisplayer$2
  implements DialogInterface.OnClickListener
{
  ShareErrorDisplayer displayer;

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.displayer.activity.finish();
  }
}
