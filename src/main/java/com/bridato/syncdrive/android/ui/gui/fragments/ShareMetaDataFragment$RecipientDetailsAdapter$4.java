/*
 * Click handler for a group row's remove button, passing the GroupData captured at bind time to
 * removeRecipient, which also drops every member's contact id and the group guid.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

import com.bridato.syncdrive.android.model.gui.sendview.GroupData;

class ShareMetaDataFragment$RecipientDetailsAdapter$4 implements android.view.View.OnClickListener {
    final GroupData group;
    final ShareMetaDataFragment$RecipientDetailsAdapter adapter;

    ShareMetaDataFragment$RecipientDetailsAdapter$4(ShareMetaDataFragment$RecipientDetailsAdapter adapter, GroupData groupData) {
        this.adapter = adapter;
        this.group = groupData;
    }

    @Override
    public void onClick(View v) {
        this.adapter.removeRecipient(this.group);
    }
}
