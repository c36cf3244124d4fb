/*
 * Runnable that ToolsFragment.onRestoreStarted posts to the UI thread to show the restore status
 * line, skipped once the fragment has lost its activity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

class ToolsFragment$4
    implements Runnable
{

    final ToolsFragment fragment;

    ToolsFragment$4(ToolsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        if(this.fragment.getActivity() != null) {
            this.fragment.statusView.setVisibility(View.VISIBLE);
        }
    }
}
