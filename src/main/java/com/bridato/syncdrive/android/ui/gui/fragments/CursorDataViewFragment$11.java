/*
 * Runnable that shows the fragment's empty view with the adapter's empty text when a description
 * adapter exists and holds no items, and otherwise hides the empty view.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class CursorDataViewFragment$11
  implements Runnable
{
  final CursorDataViewFragment fragment;

  CursorDataViewFragment$11(CursorDataViewFragment paramCursorDataViewFragment)
  {
    this.fragment = paramCursorDataViewFragment;
  }

  @Override
  public void run()
  {
    if ((this.fragment.descriptionAdapter != null) && (this.fragment.getAdapterCount() == 0))
    {
      this.fragment.showEmptyView(this.fragment.descriptionAdapter.getEmptyText());
    }
    else
    {
      this.fragment.hideEmptyView();
    }
  }
}
