package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

public interface SelectionDialog$OnItemSelectionListener {
	/**
	 * Called when an item is selected.
	 * 
	 * @param selection
	 *            selected item index
	 */
	public void onItemSelected(int selection);
}
