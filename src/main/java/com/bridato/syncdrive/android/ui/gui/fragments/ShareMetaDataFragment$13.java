/*
 * Positive-button handler of the remove-member confirmation: it logs the member uid, records the
 * contact on the fragment as the removed one, and runs a fresh share task asking the share named
 * by the fragment's share uid to drop that single member.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;

class ShareMetaDataFragment$13 implements DialogInterface.OnClickListener {
    final ShareMetaDataFragment fragment;
    final ContactData contact;

    ShareMetaDataFragment$13(ShareMetaDataFragment fragment, ContactData data) {
        this.fragment = fragment;
        this.contact = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.mLog.debug("ShareMetaDataFragment", ">>>>>>>>>>>>>MemberUid-Unshare::%s", contact.getMemberUid());
        String uid = this.contact.getMemberUid();
        String[] memberIds = new String[]{uid};
        // Set before the task is executed.
        fragment.removedContact = this.contact;
        fragment.shareTask = fragment.createShareTask();
        fragment.shareTask.execute(ShareRequestParams.removeMembers(fragment.shareUid, memberIds));
    }
}
