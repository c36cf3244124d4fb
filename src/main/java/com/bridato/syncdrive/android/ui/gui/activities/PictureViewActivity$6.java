/*
 * Runnable that only calls the activity's access$5700, so that step can be posted to another
 * thread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class PictureViewActivity$6 implements Runnable
{
  final PictureViewActivity activity;

  PictureViewActivity$6(PictureViewActivity paramPictureViewActivity)
  {
    this.activity = paramPictureViewActivity;
  }

  @Override
  public void run()
  {
    PictureViewActivity.access$5700(this.activity);
  }
}
