/*
 * Asynchronous step that fills the recipient area of the share screen. Its fields pick one of
 * three jobs: showing existing members, loading a single contact, or collecting a list of
 * recipients, optionally expanded from a group. The fragment's progress dialog is shown before the
 * work and dismissed afterwards; a non-null result is normalised into contacts and sent to
 * resolveNativeContacts, while a null result refreshes the existing section or opens the recipient
 * detail dialog.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ShareMetaDataFragment$AddMultipleRecipientsTask extends AsyncTask {
    GroupData group;
    List<ShareMemberDescriptionItem> members;
    /**
     * Set only by the members-only constructor; in doInBackground it takes priority over contact
     * and group.
     */
    boolean membersOnly;
    private ContactData contact;
    private boolean forceRefresh;
    SelectionDialog$OnItemSelectionListener dialogListener;
    private List<Object> recipients;

    final ShareMetaDataFragment fragment;

    @Override
    protected Object doInBackground(Object[] args) {
        ArrayList results = null;
        // Only the last branch produces a list; the members-only and single-contact branches
        // return null, which onPostExecute uses to choose its follow-up.
        if (this.membersOnly) {
            fragment.showExistingMembers(this.members);
        }
        else if (this.contact != null) {
            // Which loader runs for a single contact depends on whether the fragment uses native
            // contacts.
            if (!fragment.isNativeContacts()) {
                fragment.loadRecipient(this.contact);
            } else {
                fragment.loadContactName(this.contact);
            }
        } else {
            // A group replaces any passed recipient list with its members before collection.
            if (this.group != null) {
                this.recipients = fragment.groupMembers(this.group);
            }
            results = fragment.collectRecipients(this.recipients, this.forceRefresh);
        }
        return results;
    }

    @Override
    protected void onPostExecute(Object result) {
        ArrayList recipientList = (ArrayList) result;
        mLog.debug("ShareMetaDataFragment", "onPostExecute" + recipientList);
        // All UI work is skipped once the fragment is detached or has no activity, including the
        // dialog dismissal.
        if ((!fragment.isDetached()) && (fragment.getActivity() != null)) {
            super.onPostExecute(recipientList);
            fragment.mDialogFactory.dismissDialog(fragment.getActivity(), fragment.dialog);
            if ((recipientList != null)) {
                ArrayList contacts = new ArrayList();

                // Plain strings are wrapped into contacts; other items are kept as they are
                Iterator iterator = recipientList.iterator();
                while (iterator.hasNext()) {
                    Object item = iterator.next();

                    if ((item instanceof String)) {
                        ContactData contactData = new ContactData();
                        contactData.setAddress((String)item);
                        contacts.add(contactData);
                        continue;
                    }
                    contacts.add(item);
                }
                // Every collected item is resolved. For example, ["a@x", "b@y", contact] resolves
                // two wrapped addresses and the contact.
                if (contacts.size() > 0)
                    fragment.resolveNativeContacts(contacts);
                else if (recipientList.size() > 0)
                    fragment.resolveNativeContacts(recipientList);
            }
            else {
                // The null-result follow-up mirrors the work done: members-only refreshes the
                // existing section, otherwise the detail dialog opens for the contact with the
                // pending list and listener.
                if (this.membersOnly) {
                    fragment.refreshExistingSection();
                } else {
                    fragment.showRecipientDetailsDialog(this.contact, this.recipients, this.dialogListener);
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the same fragment dialog that onPostExecute dismisses.
        fragment.mDialogFactory.showDialog(fragment.getActivity(), fragment.dialog);
    }

    public ShareMetaDataFragment$AddMultipleRecipientsTask(
            final ShareMetaDataFragment fragment,
            Log log,
            List recipients,
            boolean forceRefresh,
            GroupData group, ContactData contact,
            SelectionDialog$OnItemSelectionListener dialogListener)
    {
        super(log);
        this.fragment = fragment;

        this.recipients = recipients;
        this.forceRefresh = forceRefresh;
        this.group = group;
        this.contact = contact;
        this.dialogListener = dialogListener;
    }

    public ShareMetaDataFragment$AddMultipleRecipientsTask(
            final ShareMetaDataFragment fragment,
            Log log,
            List list,
            boolean refresh)
    {
        super(log);
        this.fragment = fragment;
        // Leaves contact, group and recipients null, so only the members branch runs.
        this.members = list;
        this.membersOnly = true;
    }
}
