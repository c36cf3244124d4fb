/*
 * Decides for lists and grids when PullToRefreshBase may begin a pull. Each check first treats a
 * missing or empty adapter as ready. It then takes the row in view nearest that edge and compares
 * that row's edge with the list's own edge.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * Pull-to-refresh around a list or grid: a pull may start when the first row is fully in view at
 * the top, or the last row fully in view at the bottom (an empty list counts as both).
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isReadyForPullDown() {
        final Adapter adapter = refreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // A first visible position of 0 or 1 passes this test. Child 0 is whichever row is topmost
        // on screen, and its top must not sit above the list's top.
        if (refreshableView.getFirstVisiblePosition() <= 1) {
            final View firstVisibleChild = refreshableView.getChildAt(0);
            if (firstVisibleChild != null) {
                return firstVisibleChild.getTop() >= refreshableView.getTop();
            }
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullUp() {
        final Adapter adapter = refreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        final int lastItemPosition = refreshableView.getCount() - 1;
        final int lastVisiblePosition = refreshableView.getLastVisiblePosition();
        // Example: 20 rows give lastItemPosition 19, so a last visible position of 18 or 19
        // passes. With rows 12 to 19 in view, childIndex is 19 − 12 = 7, the on-screen child
        // holding row 19.
        if (lastVisiblePosition >= lastItemPosition - 1) {
            final int childIndex = lastVisiblePosition - refreshableView.getFirstVisiblePosition();
            final View lastVisibleChild = refreshableView.getChildAt(childIndex);
            if (lastVisibleChild != null) {
                return lastVisibleChild.getBottom() <= refreshableView.getBottom();
            }
        }
        return false;
    }
}
