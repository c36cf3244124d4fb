/*
 * Click handler that hides the status banner and calls the fragment's access$4600 with false. When
 * it was built with a status code other than -1, it saves that code under "client_status_code" in
 * the private "ch_prefs" preferences.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class SlidesHomeScreenFragment$1 implements View.OnClickListener {
    final SlidesHomeScreenFragment fragment;
    final int statusCode;

    SlidesHomeScreenFragment$1(SlidesHomeScreenFragment fragment, int i) {
        this.fragment = fragment;
        this.statusCode = i;
    }

    @Override
    public void onClick(View view) {
        this.fragment.statusBannerView.setVisibility(View.GONE);
        SlidesHomeScreenFragment.access$4600(this.fragment, false);
        // A code of -1 skips the write and leaves any stored code as it was; commit writes
        // synchronously.
        if (this.statusCode != -1) {
            SharedPreferences.Editor edit = this.fragment.getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
            edit.putInt("client_status_code", this.statusCode);
            edit.commit();
        }
    }
}
