/*
 * Carries one bitmap assignment to the UI thread: the constructor captures the target view,
 * bitmap, zoom flags and flipper slot, and run() applies them.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.graphics.Bitmap;
import android.view.View;

import com.bridato.syncdrive.android.ui.gui.widget.ZoomableImageView;

class PictureViewActivity$3 implements Runnable
{
  final PictureViewActivity activity;
  final ZoomableImageView imageView;
  final Bitmap bitmap;
  final boolean enableZoom;
  final boolean hideProgressBar;
  final int flipperIndex;
  final boolean resetZoom;

  PictureViewActivity$3(PictureViewActivity paramPictureViewActivity, ZoomableImageView paramZoomableImageView, Bitmap paramBitmap, boolean enableZoom, boolean hideProgressBar, int flipperIndex, boolean resetZoom)
  {
    this.activity = paramPictureViewActivity;
    this.imageView = paramZoomableImageView;
    this.bitmap = paramBitmap;
    this.enableZoom = enableZoom;
    this.hideProgressBar = hideProgressBar;
    this.flipperIndex = flipperIndex;
    this.resetZoom = resetZoom;
  }

  @Override
  public void run()
  {
    this.activity.mLog.debug("gui.activities.PictureViewActivity", "setBitmapToImageView/setImageBitmap on UI Thread (imageView=%s, bitmap=%s, enableZoom=%b, hideProgressBar=%b, flipperIndex=%d)", this.imageView, this.bitmap, Boolean.valueOf(this.enableZoom), Boolean.valueOf(this.hideProgressBar), Integer.valueOf(this.flipperIndex));
    // With no view there is nothing to show, so the progress bar is left untouched as well.
    if (this.imageView != null)
    {
      this.imageView.setBitmap(this.bitmap, this.enableZoom, this.resetZoom);
      // The spinner is hidden only on request and only for slots 0 and 1. Any other flipperIndex,
      // for example -1, skips the hide, so the progressBars lookup stays in range.
      if ((this.hideProgressBar) && (this.flipperIndex >= 0) && (this.flipperIndex <= 1))
        this.activity.progressBars[this.flipperIndex].setVisibility(View.GONE);
    }
  }
}
