/*
 * Observer of the fragment's adapter data that updates the empty view on each change. It shows the
 * view with the adapter's empty text when the adapter exists and is empty, and hides it otherwise.
 * Inside a data-view ShareActivity it may also replace the action bar title.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.database.DataSetObserver;

import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;

class CursorDataViewFragment$2 extends DataSetObserver
{
  final CursorDataViewFragment fragment;

  CursorDataViewFragment$2(CursorDataViewFragment paramCursorDataViewFragment)
  {
    super();
    this.fragment = paramCursorDataViewFragment;
  }

  @Override
  public void onChanged()
  {
    if ((this.fragment.descriptionAdapter != null) && (this.fragment.getAdapterCount() == 0))
    {
      this.fragment.showEmptyView(this.fragment.descriptionAdapter.getEmptyText());
    }
    else
    {
      this.fragment.hideEmptyView();
    }
    // The title changes only when all of these hold: the activity is a ShareActivity that is a
    // data view, the adapter has a share title, and access$5800 returns a non-empty string.
    // Otherwise the current title stays.
    if (((this.fragment.getActivity() instanceof ShareActivity)) && (!((ShareActivity)this.fragment.getActivity()).isNotDataView()) && (this.fragment.descriptionAdapter != null))
    {
      if (this.fragment.descriptionAdapter.hasShareTitle())
      {
        String title = CursorDataViewFragment.access$5800(this.fragment);
        if ((title != null) && (title.length() > 0))
          ((ShareActivity)this.fragment.getActivity()).setActionBarTitle(title);
      }
    }
  }
}
