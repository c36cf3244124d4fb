package com.bridato.syncdrive.android.ui.nab.fragments;

import android.text.style.ClickableSpan;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;

/**
 * The upgrade link of the account quota text: opens the upgrade flow, as the upgrade button does.
 */
class SettingsFragment$UpgradeClickableSpan extends ClickableSpan {
    final SettingsFragment fragment;

    SettingsFragment$UpgradeClickableSpan(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        View root = fragment.getView();
        if (root != null) {
            fragment.onClick(root.findViewById(R.id.upgrade_btn));
        }
    }
}
