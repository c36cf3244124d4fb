/*
 * Button listener for the merge-in-progress alert shown by ToolsFragment$1; pressing OK only
 * dismisses the dialog and leaves the fragment untouched.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

class ToolsFragment$2 implements android.content.DialogInterface.OnClickListener
{
    final ToolsFragment fragment;
    
    ToolsFragment$2(ToolsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
