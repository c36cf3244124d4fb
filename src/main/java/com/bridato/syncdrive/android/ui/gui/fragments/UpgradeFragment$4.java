/*
 * OK listener for UpgradeFragment's error dialog; it asks the paging activity to refresh, and does
 * nothing when none was set through setPagingActivity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

class UpgradeFragment$4
    implements android.content.DialogInterface.OnClickListener
{
    final UpgradeFragment fragment;

    UpgradeFragment$4(UpgradeFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if(this.fragment.pagingActivity != null)
            this.fragment.pagingActivity.refresh();
    }
}
