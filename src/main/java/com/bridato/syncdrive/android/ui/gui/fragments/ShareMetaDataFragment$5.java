/*
 * Dismiss listener that advances the pending contact list by one: the head is removed and, if any
 * contacts remain, the fragment is asked to add the new head along with the rest of the list.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;

import java.util.List;

class ShareMetaDataFragment$5 implements DialogInterface.OnDismissListener {
    final ShareMetaDataFragment fragment;
    final List contacts;

    ShareMetaDataFragment$5(ShareMetaDataFragment fragment, List list) {
        this.fragment = fragment;
        this.contacts = list;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.contacts != null && this.contacts.size() > 0) {
            // The list is changed in place, so the list held by the caller shrinks too.
            this.contacts.remove(0);
            if (this.contacts.size() > 0) {
                fragment.addRecipients((ContactData)this.contacts.get(0), this.contacts);
            }
        }
    }
}
