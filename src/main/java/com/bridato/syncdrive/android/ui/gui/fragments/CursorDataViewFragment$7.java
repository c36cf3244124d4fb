/*
 * Result handler for a share removal request that drives the fragment's loading dialog. On start
 * it calls access$6000 and shows the dialog. On error it dismisses the dialog and posts the
 * failure toast to the UI thread. On a result it turns the dialog into a removed message, deletes
 * local contact rows on a background thread and decides whether dismissal may happen now.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.ui.R;

class CursorDataViewFragment$7
  implements ShareResultHandler
{
  final CursorDataViewFragment fragment;
  final Activity activity;
  final AbstractCursorDescriptionItem item;

  CursorDataViewFragment$7(CursorDataViewFragment paramCursorDataViewFragment, Activity paramActivity, AbstractCursorDescriptionItem paramAbstractCursorDescriptionItem)
  {
    this.fragment = paramCursorDataViewFragment;
    this.activity = paramActivity;
    this.item = paramAbstractCursorDescriptionItem;
  }

  @Override
  public final void onError(ModelException paramModelException)
  {
    this.fragment.mDialogFactory.dismissDialog(this.activity, this.fragment.loadingDialog);
    this.activity.runOnUiThread(new CursorDataViewFragment$7$1(this));
  }

  @Override
  public final void onRequestStarted()
  {
    CursorDataViewFragment.access$6000(this.fragment);
    this.fragment.mDialogFactory.showDialog(this.activity, this.fragment.loadingDialog);
  }

  @Override
  public final void onResult(ShareRequestResult paramShareRequestResult)
  {
    this.fragment.mDialogFactory.showMessageDialog(this.fragment.getActivity(), this.fragment.loadingDialog, null, R.string.share_removed);
    new Thread(new CursorDataViewFragment$7$2(this)).start();
    // If the adapter still holds the item, delayedDismissDialog is set and the method returns
    // without enabling dismissal. When the item is absent (index -1), dismissal is enabled at once
    // and the flag is cleared.
    if (this.fragment.descriptionAdapter.indexOf(this.item) != -1)
    {
      this.fragment.delayedDismissDialog = true;
      return;
    }
    this.fragment.mDialogFactory.setDismissEnabled(true);
    this.fragment.delayedDismissDialog = false;
  }
}
