/*
 * Fans every scroll callback out to two listeners, so a list that accepts only one
 * OnScrollListener can feed both.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.internal;

import android.widget.AbsListView;

/**
 * A {@link AbsListView.OnScrollListener} that listens and delegates to two other listeners
 * thus allowing for listener interface composition.
 */
public class TwinScrollListener implements AbsListView.OnScrollListener {

    private final AbsListView.OnScrollListener firstListener;
    private final AbsListView.OnScrollListener secondListener;

    /**
     * Neither listener is checked for null, so a null one throws a NullPointerException on the
     * first callback rather than here.
     */
    public TwinScrollListener(AbsListView.OnScrollListener firstListener, AbsListView.OnScrollListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The first listener always hears each event before the second. Keep this order if one
        // listener's reaction depends on the other having run.
        firstListener.onScrollStateChanged(view, scrollState);
        secondListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        secondListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

}
