/*
 * Handles a choice from the menu shown for one existing share member. The picked entry is matched
 * by its text against three string resources: resending starts a new share task for this member
 * alone, removing defers to a confirmation step in the fragment, and viewing opens the native
 * contact card.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Intent;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;
import com.bridato.syncdrive.android.ui.nab.NativeContactCardActivity;

    class ShareMetaDataFragment$12 implements SelectionDialog$OnItemSelectionListener {
        final ContactData contact;
        final SelectionDialog dialog;
        final ShareMetaDataFragment fragment;

        ShareMetaDataFragment$12(ShareMetaDataFragment fragment,
                                 SelectionDialog dialog,
                                 ContactData data) {
            this.fragment = fragment;
            this.dialog = dialog;
            this.contact = data;
        }

        // Options: resend the invitation, remove the member, open the contact card
        @Override
        public final void onItemSelected(int position) {
            // Matching is by displayed text, so an entry whose text equals none of the three
            // resources is ignored.
            if (this.dialog.getItem(position).equals(fragment.getString(R.string.share_recipient_resend))) {
                fragment.mLog.debug("ShareMetaDataFragment", ">>>>>>>>>>>>>MemberUid-Resend::%s", contact.getMemberUid());
                String uid = contact.getMemberUid();
                String[] memberIds = new String[]{uid};
                // A new task is created and stored on the fragment for each resend, carrying a
                // one-element member id array built from this contact.
                fragment.shareTask = fragment.createShareTask();
                fragment.shareTask.execute(ShareRequestParams.resendNotification(fragment.shareUid, memberIds, null));
            } else if (this.dialog.getItem(position).equals(fragment.getString(R.string.share_recipient_remove))) {
                fragment.confirmRemoveRecipient(contact);
            } else if (this.dialog.getItem(position).equals(fragment.getString(R.string.share_recipient_view_contact))) {
                // The contact id travels to the card activity under the extra key contact_key.
                Intent intent = new Intent(fragment.getActivity(), NativeContactCardActivity.class);
                intent.putExtra("contact_key", this.contact.getContactId());
                fragment.startActivity(intent);
            }
        }

        @Override
        public final void onSelectionCancelled() {
        }
    }
