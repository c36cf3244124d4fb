package com.bridato.syncdrive.android.ui.nab.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pages of the contacts pager: one list per account, the groups list when the pager shows groups
 * and the contacts list otherwise. Each page gets the pager's arguments with its account name.
 * The contacts pager (not a recipients picker) ends with the groups tab.
 */
class MyFragmentAdapter extends FragmentStatePagerAdapter {

    private final AbsContactsViewPager pager;
    private final List<String> accountNames;
    private final List<String> titles;

    MyFragmentAdapter(AbsContactsViewPager pager, FragmentManager fragmentManager, Map<String, String> accounts) {
        super(fragmentManager);
        this.pager = pager;
        this.accountNames = new ArrayList<String>(accounts.keySet());
        this.titles = new ArrayList<String>(accounts.values());
        if (!QueryLogicHelper.isGroupsQuery(pager.adapterType) && !pager.toSelectRecipient
                && !pager.toAddAdditionalContacts) {
            titles.add(pager.getString(R.string.contacts_groups_tab));
        }
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = pager.getArguments() != null ? new Bundle(pager.getArguments()) : new Bundle();
        args.putString("adapter_type", pager.adapterType);
        args.putBoolean("select_recipients", pager.toSelectRecipient);
        args.putBoolean("add_contacts_share", pager.toAddAdditionalContacts);
        Fragment fragment;
        if (position == accountNames.size()) {
            // The groups tab: the groups of no account in particular (the list's "default").
            args.putString("adapter_type", "GROUPS");
            fragment = new GroupListFragmentCursor();
        } else if (pager.adapterType != null && QueryLogicHelper.isGroupsQuery(pager.adapterType)) {
            args.putString("currentAccountName", accountNames.get(position));
            fragment = new GroupListFragmentCursor();
        } else {
            args.putString("currentAccountName", accountNames.get(position));
            fragment = new ContactListFragmentCursor();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
