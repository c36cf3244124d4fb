/*
 * Holds one music tab's settings: its title, adapter type, item type and options menu, whether it
 * shows header and upload views, the last refresh result and a loaded flag. The pager adapter
 * reads these values to build each tab's fragment arguments, and writes each refresh outcome back
 * into refreshResult.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshResult;

public class MusicViewPager$FragmentParams
{
  AbstractDataFragment$FragmentRefreshResult refreshResult;
  private String adapterType;
  private boolean loaded;
  private int optionsMenuResId;
  private int itemType;
  String title;
  boolean showHeaderView;
  boolean showUploadView;
  final MusicViewPager pager;
  
  public MusicViewPager$FragmentParams(MusicViewPager pager, int titleResId, String adapterType, int itemType, int optionsMenuResId, boolean showHeaderView)
  {
    this.pager = pager;
    // Starts as NOT_INITIALISED so the adapter refreshes the tab the first time it becomes
    // primary.
    this.refreshResult = AbstractDataFragment$FragmentRefreshResult.NOT_INITIALISED;
    this.loaded = false;
    this.showUploadView = false;
    this.showHeaderView = false;
    this.optionsMenuResId = -1;
    // The title is resolved once from the pager's resources. getPageTitle and toString both return
    // it.
    this.title = pager.getString(titleResId);
    this.adapterType = adapterType;
    this.itemType = itemType;
    this.optionsMenuResId = optionsMenuResId;
    this.showHeaderView = showHeaderView;
  }
  
  // The argument is ignored; the upload view is always enabled
  public final void setShowUploadView(boolean show)
  {
    this.showUploadView = true;
  }
  
  public final boolean isLoaded()
  {
    return this.loaded;
  }
  
  public final String getAdapterType()
  {
    return this.adapterType;
  }
  
  public final int getItemType()
  {
    return this.itemType;
  }
  
  @Override
  public String toString()
  {
    return this.title;
  }
  
  public final int getOptionsMenuResId()
  {
    return this.optionsMenuResId;
  }
}
