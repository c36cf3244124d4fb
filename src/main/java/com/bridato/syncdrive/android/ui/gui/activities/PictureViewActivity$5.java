/*
 * Runnable wrapper for setContentToFlipperView, so the activity can hand that call to
 * runOnUiThread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class PictureViewActivity$5 implements Runnable
{
  final PictureViewActivity activity;

  PictureViewActivity$5(PictureViewActivity paramPictureViewActivity)
  {
    this.activity = paramPictureViewActivity;
  }

  @Override
  public void run()
  {
    this.activity.setContentToFlipperView();
  }
}
