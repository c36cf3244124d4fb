/*
 * Hides the spinner of one flipper page: the Runnable keeps the thumbnail listener and the page's
 * ProgressBar it was built with.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Hides the spinner of the page whose picture the thumbnail listener just drew.
 */
class PictureViewActivity$1$1 implements Runnable
{
  final PictureViewActivity$1 listener;
  final ProgressBar progressBar;

  PictureViewActivity$1$1(PictureViewActivity$1 paramListener, ProgressBar paramProgressBar)
  {
    this.listener = paramListener;
    this.progressBar = paramProgressBar;
  }

  @Override
  public void run()
  {
    // A null bar leaves nothing to hide, so run does nothing.
    if (this.progressBar != null)
    {
      this.progressBar.setVisibility(View.GONE);
    }
  }
}
