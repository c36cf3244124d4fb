/*
 * Shows a String array as list rows, one string per row, each row inflated from a single layout
 * that also holds an icon and a menu view. getView inflates a row only when no recycled view is
 * passed, binds its child views into a ViewHolder kept as the view's tag, and on every call sets
 * the row text and icon and hides the author and description views. In grouped mode two divider
 * views are made visible at inflation and their margins are recomputed for each position. When the
 * holder was just built, the title typeface also follows boldText. getItem, getCount and getItemId
 * all read items or the position directly.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

public class StringAdapter extends AbstractBaseAdapter {
    private int imageResource;
    /**
     * Row i shows items[i], and getCount is the array's length.
     */
    protected String[] items;
    private LayoutInflater inflater;
    private ResourcesHelper resourcesHelper;
    private boolean boldText;
    private boolean showGroupedLayout;
    private boolean firstItemTopMargin;

    /**
     * Passes nulls to the base constructor; subclasses must set items before any row is drawn.
     * The inflater and dimensions fall back to the parent view's context when not set.
     */
    protected StringAdapter() {
        super(null, null, null);
    }

    @Override
    public Object getItem(int position) {
        return this.items[position];
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public long getItemId(int index) {
        // The id is the position itself, so ids are not stable if items is replaced or reordered.
        return index;
    }

    /**
     * An id that is absent from the layout is ignored, leaving nothing to make visible.
     */
    private static void showView(View view, int id) {
        View innerView = view.findViewById(id);
        if (innerView != null) {
            innerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pixel size from resourcesHelper when one is set, otherwise from the view's own resources.
     */
    private int dimen(View view, int id) {
        return resourcesHelper != null ? resourcesHelper.getDimensionPixelSize(id)
                : view.getResources().getDimensionPixelSize(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        // A recycled view without a tag is reused as it is but still gets a new holder; only a
        // null convertView is inflated, and only then are the grouped dividers made visible.
        if (convertView == null || convertView.getTag() == null) {
            if (convertView == null) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(parent.getContext());
                }
                // Inflated without a parent, so the root element's own layout_ attributes are not
                // applied.
                v = inflater.inflate(R.layout.fragment_uihelper_00a7, null);
                if (showGroupedLayout) {
                    showView(v, R.id.id_01ad);
                    showView(v, R.id.id_01aa);
                }
            }
            holder = new ViewHolder();
            // The title TextView is stored in the holder's duration slot; it is the view that
            // receives the item text below.
            holder.setDuration((TextView) v.findViewById(R.id.title));
            holder.setSize((TextView) v.findViewById(R.id.text2_01a6));
            holder.setDate((TextView) v.findViewById(R.id.text5_01a7));
            holder.setAuthor((TextView) v.findViewById(R.id.text4_0070));
            holder.setDescription((TextView) v.findViewById(R.id.text3_01d1));
            holder.setIcon((ImageView) v.findViewById(R.id.image_004f));
            LinearLayout.LayoutParams params;
            // Grouped mode uses one dimension for both the icon's width and height, while the
            // plain mode uses separate width and height dimensions; both modes get the same side
            // margins.
            if (showGroupedLayout) {
                params = new LinearLayout.LayoutParams(dimen(v, R.dimen.dimen_0032), dimen(v, R.dimen.dimen_0032));
            } else {
                params = new LinearLayout.LayoutParams(dimen(v, R.dimen.dimen_0026), dimen(v, R.dimen.dimen_0027));
            }
            params.setMargins(dimen(v, R.dimen.dimen_0024), 0,
                    dimen(v, R.dimen.dimen_0025), 0);
            holder.getIcon().setLayoutParams(params);

            holder.setMenu((ImageView) v.findViewById(R.id.menu_01a9));
            v.setTag(holder);
        }

        if (showGroupedLayout) {
            // apply margins dynamically
            // top divider
            View topItemDivider = v.findViewById(R.id.id_01ad);

            ViewGroup.LayoutParams topDividerLP = topItemDivider.getLayoutParams();
            if (topDividerLP instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topDividerLP;
                // Margins are set on a copy, which then replaces the divider's params, so each
                // call starts from the params the view currently holds.
                LinearLayout.LayoutParams topDividerLPLin = new LinearLayout.LayoutParams(topDividerLP);

                // Every row except the last gets a -2 px bottom margin on its top divider. For
                // example, with 3 items, positions 0 and 1 get -2 and position 2 gets 0.
                if (getCount() != position + 1) {
                    topDividerLPLin.setMargins(params.leftMargin, params.topMargin,
                            params.rightMargin, -2);
                } else {
                    topDividerLPLin.setMargins(params.leftMargin, params.topMargin,
                            params.rightMargin, 0);
                }
                topItemDivider.setLayoutParams(topDividerLPLin);
            }

            // bottom divider
            View bottomItemDivider = v.findViewById(R.id.id_01aa);
            ViewGroup.LayoutParams bottomDividerLP = bottomItemDivider.getLayoutParams();
            if (bottomDividerLP instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomDividerLP;
                LinearLayout.LayoutParams bottomDividerLPLin = new LinearLayout.LayoutParams(bottomDividerLP);
                // Only row 0, and only when firstItemTopMargin is set, gets a -2 px top margin on
                // the bottom divider. Every other row is reset to 0, which matters because
                // recycled views carry the previous row's params.
                if (firstItemTopMargin && position == 0) {
                    bottomDividerLPLin.setMargins(params.leftMargin, -2,
                            params.rightMargin, params.bottomMargin);
                } else {
                    bottomDividerLPLin.setMargins(params.leftMargin, 0,
                            params.rightMargin, params.bottomMargin);
                }

                bottomItemDivider.setLayoutParams(bottomDividerLPLin);
            }
            // holder is non-null here only on calls that just built it; for a tagged recycled view
            // it is still null, so the typeface is left as it was.
            if (holder != null && holder.getDuration() != null) {
                if (boldText) {
                    holder.getDuration().setTypeface(holder.getDuration().getTypeface(), Typeface.BOLD);
                } else {
                    holder.getDuration().setTypeface(Typeface.DEFAULT);
                }
            }
        }

        // Re-read from the tag so that both the freshly built path and the recycled path bind
        // through the same holder.
        holder = (ViewHolder) v.getTag();
        if (holder != null) {
            if (holder.getDuration() != null) {
                holder.getDuration().setText(this.items[position]);
            }
            if (holder.getIcon() != null) {
                holder.getIcon().setImageResource(this.imageResource);
            }
            if (holder.getAuthor() != null) {
                holder.getAuthor().setVisibility(View.GONE);
            }
            if (holder.getDescription() != null) {
                holder.getDescription().setVisibility(View.GONE);
            }
        }
        return v;
    }
}
