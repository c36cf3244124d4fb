/*
 * Turns gestures on the picture viewer into navigation: a mostly horizontal fling shows the next
 * or previous picture, and a confirmed single tap toggles the action bar.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PictureViewActivity$SwipeAndSingleTapGestureDetector extends GestureDetector.SimpleOnGestureListener
{
  final PictureViewActivity activity;

  private PictureViewActivity$SwipeAndSingleTapGestureDetector(PictureViewActivity paramPictureViewActivity)
  {
    super();
    this.activity = paramPictureViewActivity;
  }

  PictureViewActivity$SwipeAndSingleTapGestureDetector(PictureViewActivity paramPictureViewActivity, byte paramByte)
  {
    this(paramPictureViewActivity);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    boolean handled = false;
    this.activity.mLog.debug("gui.activities.PictureViewActivity", "SwipeGestureDetector.onFling(%s, %s, %f, %f)", e1, e2, Float.valueOf(velocityX), Float.valueOf(velocityY));
    // Swipes are only handled while the current image is not zoomed
    if ((e1 != null) && (e2 != null) && (this.activity.imageViews[this.activity.flipperIndex].getScale() == 1.0F))
    {
      // Example: a fling from x=400 to x=250 with vertical drift 30 and velocityX -900 stays
      // within the 250 vertical limit and exceeds the 120 distance and the 200 speed. It counts as
      // a leftward swipe and shows the next image. Each branch hides the action bar and refreshes
      // the inactive flipper before switching.
      if (Math.abs(e1.getY() - e2.getY()) <= 250.0F)
      {
        if ((e1.getX() - e2.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F))
        {
          this.activity.hideActionBar();
          this.activity.refreshInactiveFlipper();
          this.activity.showNextImage();
          return true;
        }
        if ((e2.getX() - e1.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F))
        {
          this.activity.hideActionBar();
          this.activity.refreshInactiveFlipper();
          this.activity.showPreviousImage();
          return true;
        }
      }
      // Flings that are too vertical, too short or too slow return the base listener's answer;
      // missing events give false.
      handled = super.onFling(e1, e2, velocityX, velocityY);
    }
    return handled;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent paramMotionEvent)
  {
    // Any exception from the toggle is logged and swallowed, so a tap never crashes the viewer.
    try
    {
      if (this.activity.isActionBarShowing())
        this.activity.hideActionBar();
      else
        this.activity.showActionBar();
    }
    catch (Exception localException)
    {
      this.activity.mLog.debug("gui.activities.PictureViewActivity", "Error: onSingleTapConfirmed() %s ", new Object[] { localException });
    }
    // The return value comes from the base onSingleTapUp, not from onSingleTapConfirmed.
    return super.onSingleTapUp(paramMotionEvent);
  }
}
