package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.R;

class DataViewFragment$11 implements Runnable {
    final DataViewFragment fragment;

    DataViewFragment$11(DataViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Duration 0 is Toast.LENGTH_SHORT.
        this.fragment.mToastFactory.makeToastFromResId(R.string.no_space_left_on_device_msg, 0).show();
    }
}
