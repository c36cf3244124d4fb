/*
 * Connects the support library's contextual action mode to its owning data fragment by reading and
 * writing that fragment's fields directly. Creating the mode lets the fragment inflate the menu.
 * Preparing it lets the fragment adjust the menu, then applies the offline and public-share rules.
 * Clicks are forwarded only while something is selected, and ending the mode clears the selection
 * and unlocks paging.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v7.view.ActionMode;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public final class AbstractDataFragment$ModeCallback implements ActionMode.Callback {
	final AbstractDataFragment fragment;
	
	protected AbstractDataFragment$ModeCallback(AbstractDataFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onCreateActionMode(final ActionMode mode,final Menu menu) {
		final MenuInflater inflater = fragment.getActivity().getMenuInflater();
		return fragment.onCreateModeMenu(mode, menu, inflater);
	}

	@Override
	public final boolean onPrepareActionMode(final ActionMode mode,final Menu menu) {
		fragment.prepareActionMode(mode, menu);
		// Only in quiet offline mode does the app's offline state decide whether the optional
		// items are visible.
		if (fragment.mOfflineModeManager.isQuietOfflineMode()) {
			fragment.mFragmentMenuHelper.setOptionalItemsVisibility(menu,
					fragment.mOfflineModeManager.isAppInOfflineMode());
		}
		if (fragment.publicShare) {
			fragment.mFragmentMenuHelper.hideBulkItems(menu);
		}
		return true;
	}

	@Override
	public final void onDestroyActionMode(final ActionMode mode) {
		fragment.resetSelectedItem();
		fragment.hasContent();
		fragment.selectedPosition = -1;
		// Only the mode the fragment still holds clears its reference and unlocks paging, so an
		// older mode finishing late leaves a newer one alone.
		if (mode == fragment.actionMode) {
			fragment.actionMode = null;
			if (fragment.statusListener != null) {
				fragment.statusListener.lockPaging(false);
			}
		}
	}

	@Override
	public final boolean onActionItemClicked(final ActionMode mode,
			final MenuItem item) {
		// The tag holds the selected count written by updateActionTitle, so a multi-selection
		// without a single selectedPosition still dispatches the click.
		if ((fragment.selectedPosition >= 0 || (mode.getTag() instanceof Integer && ((Integer) mode.getTag()).intValue() > 0))) {
			fragment.onModeItemClicked(item, fragment.selectedPosition);
		} else {
			fragment.mLog
					.debug("AbstractDataFragment", "onActionItemClicked, mSelectedPosition == -1");
		}
		return true;
	}
}
