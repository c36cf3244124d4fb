/*
 * Click handler that expands the recipient list. It sets the owning adapter's expanded flag to
 * true first and then asks the adapter to refresh its visible items. The clicked view is ignored.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

/**
 * The "(view all)" row of the collapsed recipient list: shows every recipient.
 */
class ShareMetaDataFragment$RecipientDetailsAdapter$1 implements View.OnClickListener {
    final ShareMetaDataFragment$RecipientDetailsAdapter adapter;

    ShareMetaDataFragment$RecipientDetailsAdapter$1(ShareMetaDataFragment$RecipientDetailsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        this.adapter.expanded = true;
        this.adapter.refreshVisibleItems();
    }
}
