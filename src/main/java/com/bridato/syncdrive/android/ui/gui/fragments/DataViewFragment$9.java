/*
 * A GUI callback that does nothing with a successful result and returns true from onError for
 * every exception, taking no other action.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

class DataViewFragment$9 extends AbstractGuiCallback<Object> {
    final DataViewFragment fragment;

    DataViewFragment$9(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object results) {
    }

    @Override
    public final boolean onError(Exception exception) {
        return true;
    }
}
