/*
 * Runnable that hides the fragment's progress bar, stores the current time in lastScrollTime and
 * then calls access$5200 on the fragment with false.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

class CursorDataViewFragment$10 implements Runnable
{
  final CursorDataViewFragment fragment;

  CursorDataViewFragment$10(CursorDataViewFragment paramCursorDataViewFragment)
  {
    this.fragment = paramCursorDataViewFragment;
  }

  @Override
  public void run()
  {
    this.fragment.progressBar.setVisibility(View.GONE);
    this.fragment.lastScrollTime = System.currentTimeMillis();
    CursorDataViewFragment.access$5200(this.fragment, false);
  }
}
