/*
 * Click listener for the contact suggestion list: it clears the input and the fragment's lists,
 * takes the clicked pending item from the adapter and starts a force-refreshing
 * AddMultipleRecipientsTask. A GroupData is passed as the group so its members are expanded; any
 * other item goes in a one-element contact list.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.bridato.syncdrive.android.model.gui.sendview.GroupData;

import java.util.ArrayList;
import java.util.List;

class ShareMetaDataFragment$2 implements AdapterView.OnItemClickListener {
    final ShareMetaDataFragment fragment;
    final ShareMetaDataFragment$ContactListAdapter adapter;

    ShareMetaDataFragment$2(ShareMetaDataFragment fragment,
                            ShareMetaDataFragment$ContactListAdapter contactListAdapter) {
        this.fragment = fragment;
        this.adapter = contactListAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            fragment.recipientsInput.setText("");
            fragment.resetLists();
            // The click position indexes this snapshot of the adapter's pending items; an empty
            // snapshot starts no task.
            Object[] datas = this.adapter.getPendingItems().toArray();

            GroupData groupData = null;
            fragment.mLog.debug("ShareMetaDataFragment", "get called " + datas.length);

            if (datas != null && datas.length > 0) {
                Object item = datas[position];
                List<Object> contacts = new ArrayList<Object>();
                if (item instanceof GroupData) {
                    groupData = (GroupData) item;
                } else {
                    contacts.add(item);
                }

                new ShareMetaDataFragment$AddMultipleRecipientsTask(
                        fragment,
                        fragment.mLog,
                        contacts,
                        true,
                        groupData, null, null).execute();
            }

        } catch (Exception e) {
            // Any exception, including a position outside the snapshot, is printed and swallowed,
            // leaving the input already cleared.
            e.printStackTrace();
        }
    }
}
