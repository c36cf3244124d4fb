/*
 * Backs a list-style floating menu whose rows are shown, enabled, checked and badged according to
 * a per-item callback. Items are registered with addItem into an ordered full list.
 * refreshVisibleItems filters that list, through each item's visibility, into the list the adapter
 * exposes. getView binds one recycled row from an item's icon, checked state, badge and title.
 * Visibility is read only during a refresh, so refreshVisibleItems must be called after adding
 * items or whenever the callback's answers change; enabled, checked and badge values are read
 * fresh on every bind.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import com.bridato.syncdrive.android.ui.R;

public class FloatingMenuAdapter extends BaseAdapter
{
    protected LayoutInflater inflater;
    /**
     * Every added item in insertion order, hidden ones included; nothing in this class ever
     * removes from it.
     */
    protected ArrayList<FloatingMenuItem> allItems = new ArrayList();
    /**
     * Filtered subset that getCount, getItem and getView index into, rebuilt wholesale by
     * refreshVisibleItems.
     */
    protected Vector<FloatingMenuItem> visibleItems = new Vector();
    /**
     * Used only to resolve the title colours in getView.
     */
    private Context context;

    public FloatingMenuAdapter(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    public final void refreshVisibleItems()
    {
        // Cleared first so a refresh replaces the list rather than appending to it; the visible
        // order follows allItems order.
        this.visibleItems.clear();

        FloatingMenuItem item = null;
        for (Iterator iterator = this.allItems.iterator(); iterator.hasNext(); ) {
            item = (FloatingMenuItem)iterator.next();
            if (item.isVisible()) {
                this.visibleItems.add(item);
            }
        }
        // Tells attached list views to rebind; without it they keep showing stale rows.
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return this.visibleItems.size();
    }

    public Object getItem(int index)
    {
        // Indexes at or beyond the end yield null rather than throwing, which getItemId and
        // isEnabled rely on.
        return index < getCount() ? this.visibleItems.get(index) : null;
    }

    public long getItemId(int index)
    {
        FloatingMenuItem item = (FloatingMenuItem)getItem(index);
        // -1 marks a position that has no item.
        return item != null ? item.getId() : -1L;
    }

    /**
     * Appends to the full list only; the new row does not appear until refreshVisibleItems runs.
     */
    public final void addItem(int id, String title, int iconResId, FloatingMenuItemInterface callback) {
        FloatingMenuItem item = new FloatingMenuItem(this, id, title, iconResId, callback);
        this.allItems.add(item);
    }

    public boolean isEnabled(int position)
    {
        FloatingMenuItem item = (FloatingMenuItem)getItem(position);
        // A position without an item counts as enabled, and an item with no callback is always
        // enabled.
        return (item == null) || (item.isEnabled());
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row is
        // inflated and its subviews are cached once in the holder.
        if ((convertView == null) || (convertView.getTag() == null)) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.floating_menu_adapter_00e0, null);
            holder.setOverflow(convertView.findViewById(R.id.checkbox));
            holder.setIcon((ImageView)convertView.findViewById(R.id.icon_view));
            holder.setDuration((TextView)convertView.findViewById(R.id.duration_label_view));
            holder.setDivider(convertView.findViewById(R.id.icon_divider));
            holder.setSubtitle((TextView)convertView.findViewById(R.id.summary_view));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Rows past the end get no data bound and are returned as inflated or recycled.
        FloatingMenuItem item = (FloatingMenuItem)getItem(position);
        if (item != null) {
            // -1 means no icon; the drawable is cleared so a recycled row does not keep the
            // previous item's icon.
            if (item.getIconResId() != -1) {
                if (holder.getIcon() != null){
                holder.getIcon().setImageResource(item.getIconResId());}
            }else if (holder.getIcon() != null){
            holder.getIcon().setImageDrawable(null);}

            // The overflow view's background swaps between the checked and unchecked drawables;
            // the title colour is set only in the unchecked branch, one colour for disabled items
            // and another for enabled ones.
            if (item.isChecked()) {
                if (holder.getOverflow() != null){
                holder.getOverflow().setBackgroundResource(R.drawable.ic_0089);}
            }else if (holder.getOverflow() != null){
            holder.getOverflow().setBackgroundResource(R.drawable.ic_0195);
                if (!item.isEnabled())
                    holder.getDuration().setTextColor(this.context.getResources().getColor(R.color.color_0030));

                else
                    holder.getDuration().setTextColor(this.context.getResources().getColor(R.color.color_0049));
            }


            // Counts above zero show the divider and the number, e.g. 3 shows "3"; zero, or the -1
            // returned without a callback, hides the divider.
            int badgeCount = item.getBadgeCount();
            boolean badgeEnabled = badgeCount > 0;
            if (badgeEnabled) {
                holder.getDivider().setVisibility(View.VISIBLE);
                holder.getSubtitle().setText(String.valueOf(badgeCount));
            } else {
                holder.getDivider().setVisibility(View.GONE);
            }
            if (holder.getDuration() != null){
            // An empty title hides the label; any other title is set on the same view and shown.
            if (!"".equals(item.getTitle())) {
                holder.getDuration().setText(item.getTitle());
                holder.getDuration().setVisibility(View.VISIBLE);
            }
            else
                holder.getDuration().setVisibility(View.GONE);}

        }

        return convertView;
    }

    /**
     * The host of the menu decides, by item id, whether a row shows, is enabled, is the selected
     * one, and which count its badge carries (-1 for none).
     */
    public interface FloatingMenuItemInterface {
        boolean isItemAllowed(int itemId);

        boolean isItemEnabled(int itemId);

        boolean isItemSelected(int itemId);

        /**
         * getView shows a badge only for values above zero, so both 0 and -1 hide it.
         */
        int getBadgeCount(int itemId);
    }

    /**
     * Binds an id, title and icon to a callback; without a callback the item is visible and
     * enabled, never checked, and has badge -1.
     */
    public static class FloatingMenuItem {
        private String title;
        protected FloatingMenuItemInterface callback;
        private int iconResId;
        private int id;
        final FloatingMenuAdapter adapter;

        public FloatingMenuItem(FloatingMenuAdapter adapter, int id, String title, int iconResId, FloatingMenuItemInterface callback)
        {
            this.adapter = adapter;

            this.title = "";
            this.id = id;
            this.title = title;
            this.iconResId = iconResId;
            this.callback = callback;
        }

        protected final int getId() {
            return this.id;
        }

        public final boolean isVisible() {
            return (this.callback == null) || (this.callback.isItemAllowed(this.id));
        }

        public final boolean isEnabled() {
            return (this.callback == null) || (this.callback.isItemEnabled(this.id));
        }

        public final boolean isChecked() {
            return (this.callback != null) && (this.callback.isItemSelected(this.id));
        }

        public final int getBadgeCount() {
            return this.callback != null ?  (this.callback.getBadgeCount(this.id))  : -1;
        }

        public final int getIconResId() {
            return this.iconResId;
        }

        public final String getTitle() {
            return this.title;
        }
    }
}
