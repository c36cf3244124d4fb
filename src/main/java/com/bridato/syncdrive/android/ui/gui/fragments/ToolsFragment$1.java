/*
 * Handles clicks on the advanced-settings list that ToolsFragment builds in onCreateView, choosing
 * between opening a login screen and showing an informational alert. When the authorization type
 * is not VZT, position 0 opens the VZT Wi-Fi login and position 1 opens the merge-accounts login.
 * When it is VZT, any position opens the merge-accounts login. In every path an account type of
 * 102 replaces the launch with an alert titled account_merge_title, whose OK button is wired to
 * ToolsFragment$2.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;

class ToolsFragment$1 implements AdapterView.OnItemClickListener
{
    final ToolsFragment fragment;
    
    ToolsFragment$1(ToolsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String dialogTitle, dailogMessage;
        // The adapter picks its labels by the same check, so positions here follow
        // tools_advanced_items_alt when this is false and tools_advanced_items when it is true.
        if (!this.fragment.mNabUtil.isAuthorizationTypeVZT())
        {
            // Positions other than 0 and 1 do nothing in this branch.
            switch (position)
            {
                case 0:
                    // getAccountType reads the stored account properties on each click, so a
                    // changed alert level takes effect without rebuilding the list; its -1 result
                    // for missing properties also leads to the launch.
                    if (this.fragment.getAccountType() != 102)
                    {
                        this.fragment.mActivityLauncher.launchVZTWifiLogin(this.fragment.getActivity(), 1);
                    }
                    else
                    {
                        dialogTitle = this.fragment.getString(R.string.account_merge_title);
                        dailogMessage = this.fragment.getString(R.string.merge_in_progress_message);
                        this.fragment.mNabUiUtils.showAlertDialog(this.fragment.getActivity(), DialogDetails.MessageType.INFORMATION, dialogTitle, dailogMessage, null, null, this.fragment.getString(R.string.button_ok), new ToolsFragment$2(this.fragment));
                    }
                    break;
                case 1:
                    if (this.fragment.getAccountType() != 102)
                    {
                        this.fragment.mActivityLauncher.launchMergeAccountsLoginActivity(this.fragment.getActivity());
                    }
                    else
                    {
                        dialogTitle = this.fragment.getString(R.string.account_merge_title);
                        dailogMessage = this.fragment.getString(R.string.merge_in_progress_message);
                        this.fragment.mNabUiUtils.showAlertDialog(this.fragment.getActivity(), DialogDetails.MessageType.INFORMATION, dialogTitle, dailogMessage, null, null, this.fragment.getString(R.string.button_ok), new ToolsFragment$2(this.fragment));
                    }
                    break;
            }
        }
        else if (this.fragment.getAccountType() != 102)
        {
            this.fragment.mActivityLauncher.launchMergeAccountsLoginActivity(this.fragment.getActivity());
        }
        else
        {
            dialogTitle = this.fragment.getString(R.string.account_merge_title);
            dailogMessage = this.fragment.getString(R.string.merge_in_progress_message);
            this.fragment.mNabUiUtils.showAlertDialog(this.fragment.getActivity(), DialogDetails.MessageType.INFORMATION, dialogTitle, dailogMessage, null, null, this.fragment.getString(R.string.button_ok), new ToolsFragment$2(this.fragment));
        }
    }
}
