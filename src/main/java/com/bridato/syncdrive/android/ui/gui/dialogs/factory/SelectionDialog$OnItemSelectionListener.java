/*
 * Callback of a selection dialog: onItemSelected gets the chosen index, and onSelectionCancelled,
 * empty unless overridden, reports closing without a choice.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

public interface SelectionDialog$OnItemSelectionListener {
	/**
	 * Called when an item is selected.
	 * 
	 * @param selection
	 *            selected item index
	 */
	public void onItemSelected(int selection);

	/**
	 * Called when the dialog is cancelled (back key or its cancel button) without a selection.
	 */
	public default void onSelectionCancelled() {
	}
}
