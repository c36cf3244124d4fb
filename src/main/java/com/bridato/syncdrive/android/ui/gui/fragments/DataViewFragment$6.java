/*
 * A selection-dialog listener that passes the chosen index to the fragment's setSortBy. Cancelling
 * does nothing, so the current sort order is kept.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

class DataViewFragment$6 implements SelectionDialog$OnItemSelectionListener {
    final DataViewFragment fragment;

    DataViewFragment$6(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(int which) {
        this.fragment.setSortBy(which);
    }

    @Override
    public final void onSelectionCancelled() {
    }
}
