/*
 * A selection-dialog listener that passes the chosen index to the fragment's setGroupBy.
 * Cancelling does nothing, so the current grouping is kept.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

class DataViewFragment$5 implements SelectionDialog$OnItemSelectionListener {
    final DataViewFragment fragment;

    DataViewFragment$5(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(int which) {
        this.fragment.setGroupBy(which);
    }

    @Override
    public final void onSelectionCancelled() {
    }
}
