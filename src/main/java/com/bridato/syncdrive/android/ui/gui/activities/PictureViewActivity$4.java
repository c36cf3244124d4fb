/*
 * Receives a list query result for the picture viewer and hands the first picture item of the
 * returned container to the activity. Errors are logged, reported on the UI thread and passed to
 * the base callback.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

class PictureViewActivity$4 extends AbstractListGuiCallback
{
  final PictureViewActivity activity;

  PictureViewActivity$4(PictureViewActivity paramPictureViewActivity, Log paramLog)
  {
    super(paramLog);
    this.activity = paramPictureViewActivity;
  }

  @Override
  public final void onResult(Object result)
  {
    DescriptionContainer localDescriptionContainer = (DescriptionContainer)result;
    // A null container or an empty list is ignored; only element 0 is used, and it is cast to
    // PictureDescriptionItem.
    if ((localDescriptionContainer != null) && (localDescriptionContainer.getResultList().size() > 0))
      PictureViewActivity.access$4100(this.activity, (PictureDescriptionItem)localDescriptionContainer.getResultList().get(0));
  }

  @Override
  public final void onError(Exception paramException)
  {
    this.activity.mLog.debug("Error", paramException.getMessage());
    // The error runnable is queued before the base class handles the exception.
    this.activity.runOnUiThread(this.activity.errorRunnable);
    super.onError(paramException);
  }
}
