/*
 * Carries the settings for one tab of the pager. The activity's onCreate builds one per tab, and
 * the fragment adapter reads them when it creates and shows that tab's fragment.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshResult;

class GridListViewPager$FragmentParams {
    final GridListViewPager pager;
    byte itemType;
    String adapterType;
    String title;
    /**
     * A value of -1 for sortBy or groupBy means unset, and the adapter then leaves the key out of
     * the fragment arguments.
     */
    int sortBy = -1;
    boolean warningShown = false;
    /**
     * Starts as NOT_INITIALISED so that the first display of the tab asks for a refresh, even when
     * the tab is already the current page.
     */
    AbstractDataFragment$FragmentRefreshResult refreshResult = AbstractDataFragment$FragmentRefreshResult.NOT_INITIALISED;
    byte viewMode = 1;
    int optionsMenuResId = 0;
    int groupBy = -1;

    public GridListViewPager$FragmentParams(GridListViewPager gridListViewPager, String title, String adapterType, byte itemType, byte viewMode, int optionsMenuResId, boolean warningShown) {
        this.pager = gridListViewPager;
        this.title = title;
        this.adapterType = adapterType;
        this.itemType = itemType;
        this.viewMode = viewMode;
        this.optionsMenuResId = optionsMenuResId;
        this.warningShown = warningShown;
    }
}
