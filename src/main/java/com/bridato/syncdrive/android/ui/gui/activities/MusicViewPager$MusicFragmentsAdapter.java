/*
 * Supplies the music pager's tab fragments: one DataViewFragment per FragmentParams entry, in
 * array order. getItem turns a tab's params, plus the pager's mode and picker flag, into the
 * fragment's argument bundle, and registers the pager as its paging and status listener.
 * setPrimaryItem tracks the visible fragment and refreshes it when the tab changes or has never
 * been refreshed. It then updates the pager's currentPage after saving the last visited page.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshResult;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

public class MusicViewPager$MusicFragmentsAdapter
  extends FragmentPagerAdapter
{
  private MusicViewPager$FragmentParams[] params;
  /**
   * The fragment most recently made primary. It is null until the first setPrimaryItem call, and
   * the pager reads it for refreshes, activity results and search.
   */
  DataViewFragment currentFragment;
  final MusicViewPager pager;
  
  public MusicViewPager$MusicFragmentsAdapter(MusicViewPager pager, FragmentManager fragmentManager, MusicViewPager$FragmentParams[] params)
  {
    super(fragmentManager);
    this.pager = pager;
    this.params = params;
  }
  
  public final DataViewFragment getCurrentFragment()
  {
    return this.currentFragment;
  }
  
  @Override
  public int getCount()
  {
    // The tab count equals the params length: four in mode 2 and six otherwise.
    return this.params.length;
  }
  
  @Override
  public Fragment getItem(int position)
  {
    Bundle args = new Bundle();
    args.putBoolean("is_picker_for_get_content", this.pager.isPickerForGetContent);
    args.putString("adapter_type", this.params[position].getAdapterType());
    // The item type is narrowed to a byte, so the songs tab's -1 stays -1.
    args.putByte("fragment_item_type", (byte)this.params[position].getItemType());
    args.putInt("MODE", this.pager.mode);
    args.putString("playlist_name", null);
    args.putString("collection_name", "");
    String type = this.params[position].getAdapterType();
    // Tablets use view mode 1, except for the song lists
    if (this.pager.showTabletUI() && !"SONG".equals(type) && !"SONG_FAVORITES".equals(type))
    {
      args.putByte("adapter_view_mode", (byte)1);
    }
    else
    {
      args.putByte("adapter_view_mode", (byte)0);
    }
    // Set from the per-tab showHeaderView setting.
    args.putBoolean("show_header_view", this.params[position].showHeaderView);
    args.putInt("options_menu_res_id", this.params[position].getOptionsMenuResId());
    // The fragment does not load data on create. The adapter refreshes it itself in
    // setPrimaryItem.
    args.putBoolean("auto_init_data_on_create", false);
    args.putInt("sort_by", -1);
    DataViewFragment fragment = new DataViewFragment();
    // The upload-view flag is passed only in mode 2, where the songs tab enables it.
    if (this.pager.mode == 2)
    {
      args.putBoolean("show_upload_view", this.params[position].showUploadView);
    }
    // Playlists listen for album, delete and favourite timestamps. Every other tab listens for
    // delete, upload and favourite timestamps.
    if ("PLAYLISTS".equals(this.params[position].getAdapterType()))
    {
      args.putStringArray("data_change_type_key", new String[] {
          "data_change_type_album_timestamp",
          "data_change_type_delete_timestamp",
          "data_change_type_favorite_timestamp" });
    }
    else
    {
      args.putStringArray("data_change_type_key", new String[] {
          "data_change_type_delete_timestamp",
          "data_change_type_upload_timestamp",
          "data_change_type_favorite_timestamp" });
    }
    fragment.setPagingListener(this.pager);
    fragment.setStatusListener(this.pager);
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public CharSequence getPageTitle(int position)
  {
    return this.params[position].title;
  }
  
  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object)
  {
    if ((object instanceof DataViewFragment))
    {
      this.currentFragment = ((DataViewFragment)object);
      // The listener is set again because the object may be an existing instance that
      // FragmentPagerAdapter found without calling getItem.
      this.currentFragment.setPagingListener(this.pager);
      // Refreshes when the position differs from currentPage or the tab has never been refreshed.
      // currentPage starts at -1, so the first primary tab always refreshes.
      if ((this.pager.currentPage != position) || (this.params[position].refreshResult == AbstractDataFragment$FragmentRefreshResult.NOT_INITIALISED)) {
        // While authentication is pending, only a progress dialog is shown and refreshResult is
        // left unchanged, so a never-refreshed tab still qualifies on a later call.
        if (this.pager.mWaitForAuth)
        {
          this.pager.displayProgressDialog();
        }
        else
        {
          this.params[position].refreshResult = this.currentFragment.refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
          // The network warning is raised only for a tab without a header view, when its refresh
          // reports TO_REFRESH and the app is in a warning state.
          if ((!this.params[position].showHeaderView) && (this.params[position].refreshResult == AbstractDataFragment$FragmentRefreshResult.TO_REFRESH) && (this.pager.isAppInWarningState())) {
            this.pager.triggerNetworkErrorWarningActivity();
          }
        }
      }
    }
    super.setPrimaryItem(container, position, object);
    // saveLastVisitedPage stores the pager's current item before currentPage moves to this
    // position.
    if (this.pager.currentPage != position)
    {
      this.pager.saveLastVisitedPage();
      this.pager.currentPage = position;
    }
  }
}
