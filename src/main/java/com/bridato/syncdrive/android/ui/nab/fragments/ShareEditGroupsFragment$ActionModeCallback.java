/*
 * Runs the contextual action bar for the group edit screen and carries out the removal itself. A
 * remove tap walks the selected adapter positions from highest to lowest. Each group goes to the
 * share helper's shareFromFragment with the share uid when the fragment shows a share's group
 * resources, or out of the helper's selection when it shows selected groups, and is then dropped
 * from the adapter before the mode finishes.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;

import java.util.ArrayList;
import java.util.List;
import com.bridato.syncdrive.android.ui.R;

class ShareEditGroupsFragment$ActionModeCallback implements ActionMode.Callback {
    final ShareEditGroupsFragment fragment;

    private ShareEditGroupsFragment$ActionModeCallback(ShareEditGroupsFragment shareEditGroupsFragment) {
        this.fragment = shareEditGroupsFragment;
    }

    /**
     * The byte argument is ignored; this overload only gives package code a way to reach the
     * private constructor.
     */
    ShareEditGroupsFragment$ActionModeCallback(ShareEditGroupsFragment shareEditGroupsFragment, byte b) {
        this(shareEditGroupsFragment);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.dialog_edit_title_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_remove:
                SparseBooleanArray selected = this.fragment.mAdapter.getSelectedIds();
                // Keys ascend, so going from the last down removes higher positions first; if
                // removal shifts later rows, the lower keys still point at the rows that were
                // selected.
                for (int i = selected.size() - 1; i >= 0; i--) {
                    if (selected.valueAt(i)) {
                        List<DescriptionItem> cloudResourceToRemove = null;
                        // groupTypeResource is set only when the fragment was opened with a share
                        // item, so it decides the branch; the position indexes whichever list the
                        // adapter was built from.
                        if (this.fragment.groupTypeResource != null) {
                            ShareResourceDescriptionItem selecteditem = this.fragment.groupTypeResource.get(selected.keyAt(i));
                            List<ShareResourceDescriptionItem> shareResourceToRemove = new ArrayList<ShareResourceDescriptionItem>();
                            shareResourceToRemove.add(selecteditem);
                            ShareResourcesQueryDto shareResourcesQueryDto = new ShareResourcesQueryDto();
                            shareResourcesQueryDto.setShareUid(this.fragment.shareUID);
                            this.fragment.mShareOptionsHelper.shareFromFragment(this.fragment.getActivity(), null, shareResourcesQueryDto.getShareUid(), shareResourceToRemove, -1);
                        } else if (this.fragment.groupsDescriptionItems != null) {
                            GroupsDescriptionItem selecteditem2 = this.fragment.groupsDescriptionItems.get(selected.keyAt(i));
                            cloudResourceToRemove = new ArrayList();
                            cloudResourceToRemove.add(selecteditem2);
                            this.fragment.mShareOptionsHelper.removeFromSelection(cloudResourceToRemove);
                        }
                        this.fragment.mAdapter.remove(selected.keyAt(i));
                    }
                }
                // Finishing runs onDestroyActionMode below, which clears the selection and the
                // mode field.
                if (selected != null && selected.size() > 0) {
                    this.fragment.mActionMode.finish();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.fragment.mAdapter.removeSelection();
        // Clearing the field lets the fragment's startActionMode open a new mode on the next
        // selection.
        this.fragment.mActionMode = null;
        if (this.fragment.mFragmentStatusListener != null) {
            this.fragment.mFragmentStatusListener.lockPaging(false);
        }
        this.fragment.mAdapter.notifyDataSetChanged();
        // Without a share uid the host is cast to ShareActivity and sent back to the share root.
        if (!this.fragment.isManageShareScreen()) {
            ((ShareActivity) this.fragment.getActivity()).returnToShareRoot();
        }
    }
}
