/*
 * List adapter that draws the rows of both ToolsFragment lists from string arrays: mode 1 is the
 * main tools list and mode 2 is the advanced-settings list. Rows are inflated once and reused
 * through a ToolsFragment$ViewHolder kept in the row's tag, and each label keeps its original
 * colours in its own tag. The item count is fixed at construction from an array length, and
 * getView indexes the array by position with no bounds check. No item objects are held, so getItem
 * returns null and ids equal positions.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.bridato.syncdrive.android.ui.R;

class ToolsFragment$ToolsAdapter extends BaseAdapter
{
    final ToolsFragment fragment;
    /**
     * Row count that the fragment takes from the length of the matching string array; if it were
     * larger than that array, getView would index past its end.
     */
    int count;
    /**
     * Mode 1 selects the main list's labels, colour and enabling rules, and mode 2 the advanced
     * list's labels; any other value leaves the label as inflated.
     */
    int mode;

    public ToolsFragment$ToolsAdapter(ToolsFragment fragment, int mode, int itemCount)
    {
        super();
        this.fragment = fragment;
        this.mode = mode;
        count = itemCount;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ToolsFragment$ViewHolder holder;
        holder = null;
        // Labels and colours are set on every call, since a recycled convertView may have been
        // bound to another position.
        if (convertView == null)
        {
            holder = new ToolsFragment$ViewHolder(this.fragment);
            LayoutInflater inflater = (LayoutInflater) this.fragment.getActivity().getSystemService("layout_inflater");
            convertView = inflater.inflate(R.layout.tools_fragment_tools_adapter_00f8, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.label_035b);
            // Keep the layout's own text colours so a reused row can be restored to them.
            holder.label.setTag(holder.label.getTextColors());
            convertView.setTag(holder);
        }
        else
        {
            holder = (ToolsFragment$ViewHolder) convertView.getTag();
        }
        switch (this.mode)
        {
            case 1:
                // The stored default colour is set first, so a recycled row that was last drawn as
                // position 0 loses the highlight colour.
                holder.label.setTextColor((ColorStateList) holder.label.getTag());
                if (this.fragment.authenticationStorage.isAuthEnabled())
                {
                    if (position == 0)
                    {
                        holder.label.setTextColor(this.fragment.getResources().getColor(R.color.color_0030));
                    }
                }
                holder.label.setText(this.fragment.getResources().getStringArray(R.array.tools_main_items)[position]);
                break;
            case 2:
                // The array is chosen on every bind by the same check the fragment used for the
                // count, so the two agree only while the authorization type stays the same.
                if (!this.fragment.mNabUtil.isAuthorizationTypeVZT())
                {
                    holder.label.setText(this.fragment.getResources().getStringArray(R.array.tools_advanced_items_alt)[position]);
                }
                else
                {
                    holder.label.setText(this.fragment.getResources().getStringArray(R.array.tools_advanced_items)[position]);
                }
                break;
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        boolean retVal = true;
        switch (this.mode)
        {
            case 1:
                // with authentication on, only the second entry stays enabled
                if (this.fragment.authenticationStorage.isAuthEnabled() && position == 1)
                {
                    break;
                }
                if (this.fragment.authenticationStorage.isAuthEnabled())
                {
                    retVal = false;
                    break;
                }
            // With authentication off, case 1 falls through to here, and mode 2 always lands here;
            // BaseAdapter's default reports every row as enabled.
            default:
                retVal = super.isEnabled(position);
                break;
        }
        return retVal;
    }
}
