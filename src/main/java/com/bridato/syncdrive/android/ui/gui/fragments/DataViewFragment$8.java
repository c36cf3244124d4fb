/*
 * A list callback that reloads the fragment's list only when the result is a count above zero. A
 * null or zero count leaves the list unchanged.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;

class DataViewFragment$8 extends AbstractListGuiCallback {
    final DataViewFragment fragment;

    DataViewFragment$8(DataViewFragment fragment, Log log) {
        super(log);
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object results) {
        // The result must be an Integer; any other type throws ClassCastException here.
        Integer resultsNumber = (Integer) results;
        if (resultsNumber != null && resultsNumber.intValue() > 0) {
            this.fragment.reloadList();
        }
    }
}
