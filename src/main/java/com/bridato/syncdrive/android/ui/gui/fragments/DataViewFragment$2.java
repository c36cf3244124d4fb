/*
 * A Runnable that invalidates the given activity's options menu through the support library, so
 * the menu is rebuilt the next time it is prepared.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v7.app.ActionBarActivity;

class DataViewFragment$2 implements Runnable {
    final ActionBarActivity activity;
    final DataViewFragment fragment;

    DataViewFragment$2(DataViewFragment fragment, ActionBarActivity actionBarActivity) {
        this.fragment = fragment;
        this.activity = actionBarActivity;
    }

    @Override
    public void run() {
        this.activity.supportInvalidateOptionsMenu();
    }
}
