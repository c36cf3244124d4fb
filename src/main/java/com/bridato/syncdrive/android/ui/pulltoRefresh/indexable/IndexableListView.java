/*
 * Keeps the fast-scroll thumb always visible exactly when fast scrolling is on and the adapter, or
 * the one inside a header wrapper, is a SectionIndexer. Both setters re-check this.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.indexable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A list whose fast-scroll thumb serves as its index: when fast scroll is on and the adapter
 * indexes its sections (a SectionIndexer, such as the contacts' letters), the thumb stays in view
 * so the user can jump by section at any time.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        super.setFastScrollEnabled(enabled);
        // Turning fast scroll off also clears always-visible.
        super.setFastScrollAlwaysVisible(enabled && isIndexed());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // A new adapter may gain or lose section indexing, so the flag is recomputed. With fast
        // scroll off, the flag is left alone.
        if (isFastScrollEnabled()) {
            super.setFastScrollAlwaysVisible(isIndexed());
        }
    }

    private boolean isIndexed() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter in a HeaderViewListAdapter once header or footer views exist,
        // which hides the SectionIndexer inside it.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer;
    }
}
