/*
 * Listener for a share's option dialog, where the meaning of each index depends on the share's
 * visibility.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

class CursorDataViewFragment$6 implements SelectionDialog$OnItemSelectionListener
{
  final CursorDataViewFragment fragment;
  final AbstractCursorDescriptionItem item;
  final Activity activity;

  CursorDataViewFragment$6(CursorDataViewFragment paramCursorDataViewFragment, AbstractCursorDescriptionItem paramAbstractCursorDescriptionItem, Activity paramActivity)
  {
    this.fragment = paramCursorDataViewFragment;
    this.item = paramAbstractCursorDescriptionItem;
    this.activity = paramActivity;
  }

  @Override
  public final void onItemSelected(int selection)
  {
    // The item is cast to ShareDescriptionItem, so it must be one. For "public" only index 0 is
    // handled, and it shares the content. For any other visibility, index 0 starts the share
    // activity with the item's content token and index 1 shares the content. Other indices and a
    // cancel do nothing.
    if (((ShareDescriptionItem) this.item).getVisibility().equals("public"))
    {
      if (selection == 0)
        this.fragment.shareContent(this.activity, this.item);
    }
    else if (selection == 0)
      this.fragment.mShareOptionsHelper.startShareActivityWithItem(this.activity.getBaseContext(), this.item.getContentToken(), this.item);
    else if (selection == 1)
      this.fragment.shareContent(this.activity, this.item);
  }

  @Override
  public final void onCancelled()
  {
  }
}
