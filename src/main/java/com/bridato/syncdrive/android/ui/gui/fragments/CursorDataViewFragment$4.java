/*
 * Listener for a three-option dialog about one resource of a share. Each option index maps to a
 * fragment action on the share item, the resource and the list position captured when the listener
 * was built.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

class CursorDataViewFragment$4
  implements SelectionDialog$OnItemSelectionListener
{
  final CursorDataViewFragment fragment;
  final ShareDescriptionItem shareItem;
  final ShareResourceDescriptionItem resourceItem;
  final int position;

  CursorDataViewFragment$4(CursorDataViewFragment paramCursorDataViewFragment, ShareDescriptionItem paramShareDescriptionItem, ShareResourceDescriptionItem paramShareResourceDescriptionItem, int position)
  {
    this.fragment = paramCursorDataViewFragment;
    this.shareItem = paramShareDescriptionItem;
    this.resourceItem = paramShareResourceDescriptionItem;
    this.position = position;
  }

  @Override
  public final void onItemSelected(int selection)
  {
    // Index 0 calls access$4300 with the share and the resource, 1 opens the resource at the
    // stored position, and 2 shows item details. Any other index does nothing, and so does a
    // cancel.
    if (selection == 0)
      CursorDataViewFragment.access$4300(this.fragment, this.shareItem, this.resourceItem);
    else if (selection == 1)
      this.fragment.openResource(this.shareItem, this.resourceItem, this.position);
    else if (selection == 2)
      this.fragment.showItemDetails(this.shareItem, this.resourceItem);
  }

  @Override
  public final void onCancelled()
  {
  }
}
