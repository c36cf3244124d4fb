/*
 * Hides the progress bar of the flipper slot that is current when run() executes, since
 * flipperIndex is read at that moment.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class PictureViewActivity$8 implements Runnable
{
  final PictureViewActivity activity;

  PictureViewActivity$8(PictureViewActivity paramPictureViewActivity)
  {
    this.activity = paramPictureViewActivity;
  }

  @Override
  public void run()
  {
    this.activity.progressBars[this.activity.flipperIndex].setVisibility(View.GONE);
  }
}
