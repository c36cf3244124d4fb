/*
 * Each time the sliding menu opens, it recomputes which items are visible, so config and TV
 * session changes appear without rebuilding the adapter.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.widget.ListAdapter;

import com.slidingmenu.lib.SlidingMenu;

class SlidingMenuOpenListener implements SlidingMenu.OnOpenListener {
	
	final SlidingMenuFragment fragment;
	
	SlidingMenuOpenListener(SlidingMenuFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onOpen() {
		ListAdapter listAdapter = fragment.getListAdapter();
		if (listAdapter instanceof FloatingMenuAdapter) {
			((FloatingMenuAdapter)listAdapter).refreshVisibleItems();
		}
		}
}
