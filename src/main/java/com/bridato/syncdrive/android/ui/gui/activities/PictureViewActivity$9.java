/*
 * Runnable that only invokes access$6400 on the activity, so the call can be scheduled later.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class PictureViewActivity$9 implements Runnable
{
  final PictureViewActivity activity;

  PictureViewActivity$9(PictureViewActivity paramPictureViewActivity)
  {
    this.activity = paramPictureViewActivity;
  }

  @Override
  public void run()
  {
    PictureViewActivity.access$6400(this.activity);
  }
}
