/*
 * Click listener for a confirmation dialog that starts a share request task to leave the share
 * named by the item's content token. The task reports its progress and outcome to the handler
 * given at construction.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;

class CursorDataViewFragment$9
  implements DialogInterface.OnClickListener
{
  final CursorDataViewFragment fragment;
  final ShareResultHandler handler;
  final AbstractCursorDescriptionItem item;

  CursorDataViewFragment$9(CursorDataViewFragment paramCursorDataViewFragment, ShareResultHandler paramShareResultHandler, AbstractCursorDescriptionItem paramAbstractCursorDescriptionItem)
  {
    this.fragment = paramCursorDataViewFragment;
    this.handler = paramShareResultHandler;
    this.item = paramAbstractCursorDescriptionItem;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // The dialog and button arguments are ignored, so any button using this listener sends the
    // leave request. Each click builds and executes a new task with the fragment's log and share
    // manager.
    new ShareRequestTask(this.fragment.mLog, null, this.fragment.mShareManager, this.handler)
        .execute(new ShareRequestParams[] { ShareRequestParams.leaveShare(this.item.getContentToken()) });
  }
}
