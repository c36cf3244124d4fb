/*
 * Hosts a ContactListFragmentCursor in the content frame and titles the action bar from the title
 * extra. The list gets a copy of the intent's extras, with adapter_type defaulting to CONTACTS.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.fragments.ContactListFragmentCursor;

/**
 * The contacts of one group ("group_guid", titled "title"), or all contacts to pick the recipients
 * of a share from ("select_recipients"). The list sets this screen's result with the chosen
 * recipients.
 */
public class GroupsContactsListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.fragment_activity);
        String title = getIntent().getStringExtra("title");
        // An empty or missing title leaves the action bar's current title.
        if (!TextUtils.isEmpty(title)) {
            setActionBarTitle(title);
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A list restored after recreation is kept; only a missing one is created, so its
        // arguments are built at most once.
        if (!(fragment instanceof ContactListFragmentCursor)) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (!args.containsKey("adapter_type")) {
                args.putString("adapter_type", "CONTACTS");
            }
            // A null or empty group_guid leaves groups unset, so the list shows all contacts, as
            // when choosing share recipients.
            if (!TextUtils.isEmpty(args.getString("group_guid"))) {
                // The list shows the members of this group.
                args.putBoolean("groups", true);
            }
            fragment = new ContactListFragmentCursor();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }
}
