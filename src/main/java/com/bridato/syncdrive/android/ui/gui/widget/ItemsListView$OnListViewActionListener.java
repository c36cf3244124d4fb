/*
 * Callbacks through which ItemsListView reports scroll direction and absolute fling speed.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

public interface ItemsListView$OnListViewActionListener {		
		public void onFlingVelocity(float velocityY);
		public void onScrollDirection(boolean directionUp);
	}
