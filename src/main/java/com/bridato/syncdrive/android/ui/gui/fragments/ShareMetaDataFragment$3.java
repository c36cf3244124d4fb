/*
 * Listener for the detail dialog of one contact during a multi-recipient add. A selection is
 * passed with the contact to the fragment's selectRecipientDetail; cancelling treats the shared
 * list as a queue whose head is the current contact.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

import java.util.List;

    class ShareMetaDataFragment$3 implements SelectionDialog$OnItemSelectionListener {
        final ContactData contact;
        final List contacts;

        final ShareMetaDataFragment fragment;

        ShareMetaDataFragment$3(ShareMetaDataFragment fragment,
                                ContactData data,
                                List list) {
            this.fragment = fragment;
            this.contact = data;
            this.contacts = list;
        }

        @Override
        public final void onItemSelected(int position) {
            fragment.selectRecipientDetail(position, this.contact);
        }

        // Skips the current contact and continues with the next pending one
        @Override
        public final void onSelectionCancelled() {
            if (this.contacts != null && this.contacts.size() > 0) {
                // Drops the head, then restarts with the new head: cancelling on [A, B, C] leaves
                // [B, C] and calls addRecipients(B, [B, C]); cancelling on the last contact ends
                // the chain.
                this.contacts.remove(0);
                if (this.contacts.size() > 0) {
                    fragment.addRecipients((ContactData)this.contacts.get(0), this.contacts);
                }
            }
        }
    }
