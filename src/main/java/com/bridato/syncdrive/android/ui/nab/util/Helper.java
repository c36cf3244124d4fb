/*
 * A static helper that measures every adapter row and fixes the list's layout height to their
 * total.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a list that sits inside a scrolling screen, so that it shows all its rows instead of
 * scrolling on its own.
 */
public class Helper {

    /**
     * Sets the list's height to the sum of its rows' heights plus the dividers between them. A list
     * without an adapter is left as it is.
     */
    public static void getListViewSize(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before the first layout the list has no width yet; the screen's width stands in for it.
        int listWidth = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
        // AT_MOST lets a row be narrower than the list but never wider.
        int width = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row for each index; the rows are
            // only measured, never attached.
            View item = adapter.getView(i, null, listView);
            // An UNSPECIFIED height lets each row take its full natural height.
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 3 rows of 40 px with 1 px dividers give 40*3 + 1*2 = 122 px.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
