/*
 * Supplies the pager's tab fragments from the activity's fragmentParams array and tracks which
 * fragment is on screen. getItem builds a CursorDataViewFragment for item types 11 and 12 and a
 * DataViewFragment otherwise. It packs that tab's settings into the arguments with auto init off,
 * so data loads only when setPrimaryItem refreshes the fragment once it becomes primary.
 * setPrimaryItem also records the current fragment, reattaches the activity as its listeners and
 * moves the activity's currentPage, saving the page index first.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshResult;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;

class GridListViewPager$MyFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Last fragment passed to setPrimaryItem; it is null until the pager first sets a primary
     * item, so callers check for null.
     */
    AbstractDataFragment<AbstractDescriptionItem> currentFragment;
    final GridListViewPager pager;

    public GridListViewPager$MyFragmentAdapter(GridListViewPager gridListViewPager, FragmentManager fm) {
        super(fm);
        this.pager = gridListViewPager;
    }

    public final AbstractDataFragment<AbstractDescriptionItem> getCurrentFragment() {
        return this.currentFragment;
    }

    @Override
    public int getCount() {
        // One page per FragmentParams entry, so fragmentParams must be set before the pager asks
        // for the count.
        return pager.fragmentParams.length;
    }

    @Override
    public Fragment getItem(int position) {
        AbstractDataFragment dataViewFragment;
        // Item types 11 and 12 are the two share tabs built in onCreate; they get the
        // cursor-backed fragment and watch only share timestamp changes.
        if (pager.fragmentParams[position].itemType == 12 || pager.fragmentParams[position].itemType == 11) {
            CursorDataViewFragment<AbstractCursorDescriptionItem> cdvfragment = new CursorDataViewFragment<>();
            Bundle args = new Bundle();
            args.putString("adapter_type", pager.fragmentParams[position].adapterType);
            args.putByte("fragment_item_type", pager.fragmentParams[position].itemType);
            args.putByte("adapter_view_mode", pager.fragmentParams[position].viewMode);
            // Nothing loads on creation; the first refresh comes from setPrimaryItem when this
            // page becomes primary.
            args.putBoolean("auto_init_data_on_create", false);
            args.putStringArray("data_change_type_key", new String[]{"data_change_type_share_timestamp"});
            pager.putPickerExtras(args);
            args.putInt("fragment_position", position);
            // Listeners are set here on new instances and again in setPrimaryItem, because
            // fragments restored by the fragment manager do not pass through getItem.
            cdvfragment.setStatusListener((FragmentStatusListener) pager);
            cdvfragment.setPagingListener((PagingActivity) pager);
            cdvfragment.setArguments(args);
            dataViewFragment = cdvfragment;
        } else {
            Bundle dataArgs = new Bundle();
            dataArgs.putString("adapter_type", pager.fragmentParams[position].adapterType);
            dataArgs.putByte("fragment_item_type", pager.fragmentParams[position].itemType);
            dataArgs.putByte("adapter_view_mode", pager.fragmentParams[position].viewMode);
            dataArgs.putInt("MODE", pager.mode);
            dataArgs.putString("collection_name", "");
            dataArgs.putBoolean("show_header_view", false);
            dataArgs.putInt("options_menu_res_id", pager.fragmentParams[position].optionsMenuResId);
            dataArgs.putBoolean("auto_init_data_on_create", false);
            // Negative group and sort values are unset, so the keys stay absent from the
            // arguments.
            if (pager.fragmentParams[position].groupBy >= 0) {
                dataArgs.putInt("group_by", pager.fragmentParams[position].groupBy);
            }
            if (pager.fragmentParams[position].sortBy >= 0) {
                dataArgs.putInt("sort_by", pager.fragmentParams[position].sortBy);
            }
            DataViewFragment viewFragment = new DataViewFragment();
            // Album and collection tabs watch album changes, other tabs watch upload changes, and
            // both kinds watch delete and favorite changes.
            if ("PICTURE_ALBUMS".equals(pager.fragmentParams[position].adapterType) || "COLLECTIONS".equals(pager.fragmentParams[position].adapterType)) {
                dataArgs.putStringArray("data_change_type_key", new String[]{"data_change_type_album_timestamp", "data_change_type_delete_timestamp", "data_change_type_favorite_timestamp"});
            } else {
                dataArgs.putStringArray("data_change_type_key", new String[]{"data_change_type_delete_timestamp", "data_change_type_favorite_timestamp", "data_change_type_upload_timestamp"});
            }
            pager.putPickerExtras(dataArgs);
            dataArgs.putInt("fragment_position", position);
            viewFragment.setStatusListener((FragmentStatusListener) pager);
            viewFragment.setPagingListener((PagingActivity) pager);
            viewFragment.setArguments(dataArgs);
            dataViewFragment = viewFragment;
        }
        return dataViewFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Objects that are not data fragments still reach super.setPrimaryItem and the page
        // tracking below.
        if (object instanceof AbstractDataFragment) {
            this.currentFragment = (AbstractDataFragment) object;
            this.currentFragment.setStatusListener((FragmentStatusListener) pager);
            this.currentFragment.setPagingListener((PagingActivity) pager);
            // Refreshes when the page changes or the tab was never refreshed; selecting the same,
            // already loaded page again does nothing here.
            if (pager.currentPage != position || pager.fragmentParams[position].refreshResult == AbstractDataFragment$FragmentRefreshResult.NOT_INITIALISED) {
                // While authentication is pending only a progress dialog is shown and the stored
                // refresh result is left unchanged.
                if (pager.mWaitForAuth) {
                    pager.displayProgressDialog();
                } else {
                    pager.fragmentParams[position].refreshResult = this.currentFragment.refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
                    // The network warning screen opens only for a tab whose warningShown is false,
                    // whose refresh returned TO_REFRESH and while the app is in warning state.
                    if (!pager.fragmentParams[position].warningShown && pager.fragmentParams[position].refreshResult == AbstractDataFragment$FragmentRefreshResult.TO_REFRESH && pager.isAppInWarningState()) {
                        pager.triggerNetworkErrorWarningActivity();
                    }
                }
            }
        }
        super.setPrimaryItem(container, position, object);
        // savePageIndex runs before currentPage moves, and it stores the ViewPager's current item
        // rather than the old currentPage.
        if (pager.currentPage != position) {
            pager.savePageIndex();
            pager.currentPage = position;
        }
    }
}
