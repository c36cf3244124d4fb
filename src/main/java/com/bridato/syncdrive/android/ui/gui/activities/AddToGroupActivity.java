/*
 * Hosts a GroupListFragmentCursor in the content frame. The list gets a copy of the launching
 * intent's extras, with adapter_type defaulting to GROUPS.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.fragments.GroupListFragmentCursor;

/**
 * The user's contact groups, to choose the group the contacts selected before go into; the
 * intent's extras go to the list.
 */
public class AddToGroupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getExited reports true, onCreate stops here, so no layout or fragment is set up.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.fragment_activity);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // After recreation the fragment manager already holds the restored list, so a new one is
        // only built when the frame holds no GroupListFragmentCursor.
        if (!(fragment instanceof GroupListFragmentCursor)) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (!args.containsKey("adapter_type")) {
                args.putString("adapter_type", "GROUPS");
            }
            fragment = new GroupListFragmentCursor();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }
}
