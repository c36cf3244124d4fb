/*
 * Row holder that ToolsFragment$ToolsAdapter caches in each inflated row's tag, so getView can
 * reuse the label without looking it up again.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.widget.TextView;

public class ToolsFragment$ViewHolder
{
    TextView label;
    final ToolsFragment fragment;
    
    public ToolsFragment$ViewHolder(ToolsFragment toolsfragment)
    {
        this.fragment = toolsfragment;
    }
}
