/*
 * Click handler that collapses the recipient list. It sets the owning adapter's expanded flag to
 * false first and then asks the adapter to refresh its visible items. The clicked view is ignored.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

/**
 * The "view less" row of the expanded recipient list: back to the first three recipients.
 */
class ShareMetaDataFragment$RecipientDetailsAdapter$2 implements View.OnClickListener {
    final ShareMetaDataFragment$RecipientDetailsAdapter adapter;

    ShareMetaDataFragment$RecipientDetailsAdapter$2(ShareMetaDataFragment$RecipientDetailsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        this.adapter.expanded = false;
        this.adapter.refreshVisibleItems();
    }
}
