package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.fragments.AbsContactsViewPager;

/**
 * The user's backed-up contacts: the contacts and groups tabs of AbsContactsViewPager, with the
 * sliding menu. The intent's extras (adapter type, recipient selection) go to the tabs.
 */
public class ContactsViewPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.fragment_activity);
        enableSlidingMenu(R.string.str_005a);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(fragment instanceof AbsContactsViewPager)) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (!args.containsKey("adapter_type")) {
                args.putString("adapter_type", "CONTACTS");
            }
            fragment = new AbsContactsViewPager();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }
}
