/*
 * Runnable that the failure path posts to the UI thread. It shows an error dialog for the stored
 * exception through the handler's errorDisplayer, which the handler sets just before posting.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

class CursorDataViewFragment$ViewNabResultHandler$1
  implements Runnable
{
  final CursorDataViewFragment$ViewNabResultHandler handler;
  final NabException exception;

  CursorDataViewFragment$ViewNabResultHandler$1(CursorDataViewFragment$ViewNabResultHandler paramViewNabResultHandler, NabException paramNabException)
  {
    this.handler = paramViewNabResultHandler;
    this.exception = paramNabException;
  }

  @Override
  public void run()
  {
    this.handler.errorDisplayer.showErrorDialog(this.exception);
  }
}
