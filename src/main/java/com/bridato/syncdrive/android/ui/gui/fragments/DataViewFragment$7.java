/*
 * A click listener that calls the fragment's initButtons with its headerItem, which is read at
 * click time rather than when the listener is built.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

class DataViewFragment$7 implements View.OnClickListener {
    final DataViewFragment fragment;

    DataViewFragment$7(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.initButtons(this.fragment.headerItem);
    }
}
