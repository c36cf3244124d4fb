/*
 * Runnable that adds one recipient to the fragment, choosing between its two captured values by
 * the type of data.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;

class ShareMetaDataFragment$16 implements Runnable {
    final ShareMetaDataFragment fragment;
    final Object data;
    final ContactData contact;

    ShareMetaDataFragment$16(ShareMetaDataFragment fragment,
                             Object data,
                             ContactData contact) {
        this.fragment = fragment;
        this.data = data;
        this.contact = contact;
    }

    @Override
    public void run() {
        // String data adds the captured contact instead, ContactData data adds itself, and null or
        // any other type adds nothing.
        if (this.data instanceof String) {
            fragment.addRecipient(this.contact);
        } else if (this.data instanceof ContactData) {
            fragment.addRecipient(this.data);
        }
    }
}
