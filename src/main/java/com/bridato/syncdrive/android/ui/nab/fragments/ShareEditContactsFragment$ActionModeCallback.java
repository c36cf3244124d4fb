/*
 * Runs the contextual action bar for the contact edit screen: it shows the remove menu, passes a
 * remove tap to the fragment's delete routine, and when the mode ends resets the fragment's
 * selection, action-mode field and paging lock. It reads and writes the fragment's package-visible
 * fields directly.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.R;

class ShareEditContactsFragment$ActionModeCallback implements ActionMode.Callback {
    final ShareEditContactsFragment fragment;

    private ShareEditContactsFragment$ActionModeCallback(ShareEditContactsFragment shareEditContactsFragment) {
        this.fragment = shareEditContactsFragment;
    }

    /**
     * The byte argument is ignored; this overload only gives package code a way to reach the
     * private constructor.
     */
    ShareEditContactsFragment$ActionModeCallback(ShareEditContactsFragment shareEditContactsFragment, byte b) {
        this(shareEditContactsFragment);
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
                this.fragment.performDeleteOperationOnContacts();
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
        // Without a share uid the host is cast to ShareActivity and sent back to the share root,
        // so this screen must then be hosted by that activity.
        if (!this.fragment.isManageShareScreen()) {
            ((ShareActivity) this.fragment.getActivity()).returnToShareRoot();
        }
    }
}
