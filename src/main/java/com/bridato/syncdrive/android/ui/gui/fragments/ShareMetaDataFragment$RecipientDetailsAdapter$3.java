/*
 * Click handler for a contact row's remove button, passing the ContactData captured when the row
 * was drawn to removeRecipient, which drops its key from groupGuids and removes it from the list.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;

class ShareMetaDataFragment$RecipientDetailsAdapter$3 implements android.view.View.OnClickListener {
    final ContactData contact;
    final ShareMetaDataFragment$RecipientDetailsAdapter adapter;

    ShareMetaDataFragment$RecipientDetailsAdapter$3(ShareMetaDataFragment$RecipientDetailsAdapter adapter, ContactData contactData) {
        this.adapter = adapter;
        this.contact = contactData;
    }

    @Override
    public void onClick(View v) {
        this.adapter.removeRecipient(this.contact);
    }
}
