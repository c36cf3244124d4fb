/*
 * Runnable that appends the captured contact to the fragment's existing-members adapter; if that
 * adapter is null, the contact is dropped without error.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;

    class ShareMetaDataFragment$7 implements Runnable {
        final ShareMetaDataFragment fragment;
        final ContactData contact;

        ShareMetaDataFragment$7(ShareMetaDataFragment fragment,
                                ContactData data) {
            this.fragment = fragment;
            this.contact = data;
        }

        @Override
        public void run() {
            if (fragment.existingAdapter != null) {
                fragment.existingAdapter.addRecipient(this.contact);
            }
        }
    }
