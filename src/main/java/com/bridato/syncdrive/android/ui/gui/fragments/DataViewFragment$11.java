/*
 * A Runnable that shows a short toast with the no-space-left message, built through the fragment's
 * toast factory.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;

class DataViewFragment$11 implements Runnable {
    final DataViewFragment fragment;

    DataViewFragment$11(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.mToastFactory.makeToastFromResId(R.string.no_space_left_on_device_msg, Toast.LENGTH_SHORT).show();
    }
}
