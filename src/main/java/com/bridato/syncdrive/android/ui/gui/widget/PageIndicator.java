package com.bridato.syncdrive.android.ui.gui.widget;

import android.support.v4.view.ViewPager;

/**
 * Indicator that receives page changes itself; events are forwarded to the listener given to
 * setPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     * 
     * @param view
     */
    void bindViewPager(ViewPager view, Object[] items);

    /**
     * <p>Set a page change listener which will receive forwarded events.</p>
     *
     * @param listener listener to set
     *
     * @see android.support.v4.view.ViewPager.OnPageChangeListener
     */
    void setPageChangeListener(ViewPager.OnPageChangeListener listener);

	public void setIndicatorVisible(boolean setIndicatorVisible);

    /**
     * Set a listener told when the user picks a tab.
     */
    void setTabChangeListener(TabChangeListener listener);

    /**
     * While locked, picking a tab does not change the page.
     */
    void setLocked(boolean locked);
}
