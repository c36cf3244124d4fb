/*
 * An abstract horizontal scroll view that holds a single item click listener. Subclasses own the
 * adapter and the item views. They call performItemClick from their own click handlers, which
 * forwards the view, the position and the id to the listener with this view as the parent.
 */
package com.bridato.syncdrive.android.model.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling row of item views made by an adapter, which reports clicks on its items
 * the way an AdapterView does.
 */
public abstract class SlidesAdapterView<T extends Adapter> extends HorizontalScrollView {

    /**
     * Told of a click on an item: its view, its position and its adapter id.
     */
    public interface OnItemClickListener {
        void onItemClick(SlidesAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Only one listener is kept: setting a new one replaces the old, and null removes it.
     */
    private OnItemClickListener onItemClickListener;

    public SlidesAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public abstract T getSlidesAdapter();

    public abstract void setSlidesAdapter(T adapter);

    /**
     * The kind of items the row shows.
     */
    public abstract String getType();

    /**
     * Returns whether a listener took the click.
     */
    protected final boolean performItemClick(View view, int position, long id) {
        // A false return lets the calling subclass see that no listener handled the click.
        if (onItemClickListener == null) {
            return false;
        }
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
