/*
 * Runs the fragment's menu refresh when onAppModeChanged posts it to the handler.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class RefreshListAdapterRunnable implements Runnable {
	
	final SlidingMenuFragment fragment;
	
	RefreshListAdapterRunnable(SlidingMenuFragment fragment) {
		this.fragment = fragment;
	}
	
	 @Override
	 public void run() {
      fragment.refreshListAdapter();
}
}
