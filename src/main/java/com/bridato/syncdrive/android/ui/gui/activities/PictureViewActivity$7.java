/*
 * Runnable that only invokes access$5800 on the activity, letting it be queued through
 * runOnUiThread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class PictureViewActivity$7 implements Runnable
{
  final PictureViewActivity activity;

  PictureViewActivity$7(PictureViewActivity paramPictureViewActivity)
  {
    this.activity = paramPictureViewActivity;
  }

  @Override
  public void run()
  {
    PictureViewActivity.access$5800(this.activity);
  }
}
