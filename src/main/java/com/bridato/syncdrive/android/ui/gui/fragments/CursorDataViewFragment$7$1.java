package com.bridato.syncdrive.android.ui.gui.fragments;

import android.widget.Toast;

class CursorDataViewFragment$7$1 implements Runnable
{
  final CursorDataViewFragment$7 resultHandler;

  CursorDataViewFragment$7$1(CursorDataViewFragment$7 param7)
  {
    this.resultHandler = param7;
  }

  @Override
  public void run()
  {
    // Shown through the activity's UI thread, since the share error callback may arrive off it.
    this.resultHandler.fragment.mToastFactory.makeToastFromResId(2131297964, Toast.LENGTH_LONG).show();
  }
}
