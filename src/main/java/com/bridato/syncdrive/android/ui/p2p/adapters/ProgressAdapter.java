/*
 * Feeds a ListView one row per transfer category. The rows are built in code by Row and found
 * again on reuse through the view's tag. setItems swaps the array and refreshes the list, and null
 * always becomes an empty array, so getCount and getView never see a null array. Callback supplies
 * every icon and label.
 */
package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonia.p2p.containers.ItemCategory;

/**
 * The transfer categories of the receiving device, one row each: the category's icon and label,
 * completed of total items, and the progress or done icon.
 */
public class ProgressAdapter extends BaseAdapter {

    /**
     * Supplies the icons and the label of each category.
     */
    public interface Callback {
        /**
         * Shown on each row whose category is not done yet.
         */
        int getIconResource();

        int getDoneIconResource();

        /**
         * Returns the drawable used as the category's icon. A return of 0 hides the icon.
         */
        int getItemColor(String category);

        String getItemLabel(String category);
    }

    private final Context context;
    private final Callback callback;
    /**
     * Never null, because the constructor and setItems both replace null with an empty array.
     */
    private ItemCategory[] items;

    public ProgressAdapter(ItemCategory[] items, Context context, Callback callback) {
        this.items = items == null ? new ItemCategory[0] : items;
        this.context = context;
        this.callback = callback;
    }

    public final void setItems(ItemCategory[] items) {
        this.items = items == null ? new ItemCategory[0] : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the array element itself, which may be null.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row's place, not the category.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row;
        // A recycled view is reused only when its tag is a Row built here. Any other view is
        // replaced by a new row.
        if (convertView == null || !(convertView.getTag() instanceof Row)) {
            row = new Row(context);
            convertView = row.layout;
        } else {
            row = (Row) convertView.getTag();
        }
        ItemCategory category = items[position];
        // A null category blanks a recycled row, so nothing from its earlier use stays visible.
        if (category == null) {
            row.categoryIcon.setVisibility(View.INVISIBLE);
            row.label.setText(null);
            row.count.setText(null);
            row.stateIcon.setImageDrawable(null);
            return convertView;
        }
        // The category name keys both the icon and the label.
        int categoryIcon = callback.getItemColor(category.getName());
        if (categoryIcon != 0) {
            row.categoryIcon.setImageResource(categoryIcon);
            row.categoryIcon.setVisibility(View.VISIBLE);
        } else {
            row.categoryIcon.setVisibility(View.INVISIBLE);
        }
        row.label.setText(callback.getItemLabel(category.getName()));
        // Shows completed files of total files, e.g. 12/40.
        row.count.setText(category.getCompletedFiles() + "/" + category.getTotalFiles());
        // Done categories show the done icon, and the others show the progress icon.
        row.stateIcon.setImageResource(category.isDone() ? callback.getDoneIconResource() : callback.getIconResource());
        return convertView;
    }

    /**
     * The views of one row, built in code and kept as the row's tag.
     */
    static final class Row {
        final LinearLayout layout;
        final ImageView categoryIcon;
        final TextView label;
        final TextView count;
        final ImageView stateIcon;

        Row(Context context) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            categoryIcon = new ImageView(context);
            label = new TextView(context);
            count = new TextView(context);
            stateIcon = new ImageView(context);
            layout.addView(categoryIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero width with weight 1 lets the label take all the room the icons and the count
            // leave.
            layout.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            layout.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(stateIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Stored as the tag, so getView can find these views again on reuse.
            layout.setTag(this);
        }
    }
}
