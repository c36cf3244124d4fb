/*
 * Runnable that the share removal handler's error path posts to the UI thread. It shows a long
 * toast saying that removing the share failed.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.widget.Toast;
import com.bridato.syncdrive.android.ui.R;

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
    this.resultHandler.fragment.mToastFactory.makeToastFromResId(R.string.share_remove_failed_toast, Toast.LENGTH_LONG).show();
  }
}
