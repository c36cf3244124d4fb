/*
 * Rebuilds the row in populate, which runs when an adapter is set and whenever that adapter
 * reports a change. populate walks positions 0 to count-1. It offers the child already at each
 * position to the adapter as the convert view, swaps it only if the adapter returns a different
 * view, and binds a click listener to each item. It then trims children beyond count. Clicks check
 * the current adapter again before going to performItemClick.
 */
package com.bridato.syncdrive.android.model.gui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridato.syncdrive.android.model.adapters.SlidesAdapter;

/**
 * The row of slides of one content type: every item view of its SlidesAdapter side by side in a
 * horizontally scrolling strip, rebuilt when the adapter's data changes. Item views are reused
 * as the adapter's convert views.
 */
public class SlidesView extends SlidesAdapterView<SlidesAdapter> {

    /**
     * HorizontalScrollView takes a single direct child, so every item view goes into this strip
     * rather than into the scroll view.
     */
    private final LinearLayout strip;
    private SlidesAdapter adapter;
    /**
     * Both a change and an invalidation lead to the same full rebuild.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public SlidesView(Context context) {
        this(context, null);
    }

    public SlidesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT width lets the strip grow wider than the view, which is what makes the row
        // scroll.
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final SlidesAdapter getSlidesAdapter() {
        return adapter;
    }

    /**
     * A null adapter empties the row.
     */
    @Override
    public final void setSlidesAdapter(SlidesAdapter slidesAdapter) {
        // The old adapter is unregistered first, so its later changes no longer rebuild this row.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = slidesAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Runs even when the adapter is null. In that case count is 0 and populate removes every
        // child.
        populate();
    }

    /**
     * The adapter's slide name, such as PICTURE or MOVIE; null without an adapter.
     */
    @Override
    public final String getType() {
        return adapter == null ? null : adapter.getSlideName();
    }

    final void populate() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int position = 0; position < count; position++) {
            // The child already at this position is offered to the adapter for reuse; positions
            // beyond the current children get null.
            View old = position < strip.getChildCount() ? strip.getChildAt(position) : null;
            View view = adapter.getView(position, old, strip);
            // Example: with 3 children, if the adapter returns a new view for position 1, the
            // child at index 1 is removed and the new view inserted at index 1, so the order
            // holds.
            if (view != old) {
                if (old != null) {
                    strip.removeViewAt(position);
                }
                strip.addView(view, position);
            }
            // A final copy of the position for the click handler to capture.
            final int itemPosition = position;
            // Set again on every populate, even for reused views, replacing the earlier listener.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Checked at click time, because the adapter may have been removed or shrunk
                    // since populate. The id also comes from the adapter current at the click.
                    if (adapter != null && itemPosition < adapter.getCount()) {
                        performItemClick(clicked, itemPosition, adapter.getItemId(itemPosition));
                    }
                }
            });
        }
        // Removes children from the end until only count are left. For example, 5 children and a
        // count of 3 removes index 4, then index 3.
        while (strip.getChildCount() > count) {
            strip.removeViewAt(strip.getChildCount() - 1);
        }
    }
}
