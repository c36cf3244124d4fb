/*
 * onCreate builds a multiple-choice list with an explanation header that cannot be selected, and
 * initView fills it from the device's Google accounts through showAccounts. Each tap saves the
 * whole list through saveSelection, so the stored state follows the checks. Both helpers are
 * static and are shared with the sign-up account step. They map account i to list position i plus
 * the header count, so the accounts list must keep the order in which it was shown.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact sources of the settings: the device's Google accounts, each checked when its contacts
 * are backed up. A change is stored at once in google_contacts_pref (account name to true or
 * false), which the contacts sync reads, and turns the google contacts setting on while any
 * account is checked.
 */
public class SettingsGoogleAccountActivity extends NabBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Preferences file keyed by account name; a missing key reads as unchecked.
     */
    static final String GOOGLE_CONTACTS_PREFS = "google_contacts_pref";

    ListView mList;
    /**
     * Its order defines the list positions, and saveSelection relies on the same order that
     * showAccounts used.
     */
    List<String> mAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.nab_google_account);
        }
        mList = new ListView(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        TextView body = new TextView(this);
        body.setText(R.string.nab_google_contact_body);
        body.setPadding(20, 20, 20, 20);
        mList.addHeaderView(body, null, false);
        setContentView(mList);
    }

    @Override
    public void initView() {
        mAccounts = new ArrayList<String>(mNabUtil.getGoogleAccount());
        showAccounts(this, mList, mAccounts);
        // Set after showAccounts, so the list and the accounts match before any tap can save.
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the ListView has already toggled the tapped row, so saving every
        // account captures the change.
        saveSelection(this, mList, mAccounts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the accounts, each checked as stored (unchecked when nothing is stored). */
    static void showAccounts(Context context, ListView list, List<String> accounts) {
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice,
                accounts));
        SharedPreferences prefs = context.getSharedPreferences(GOOGLE_CONTACTS_PREFS, Context.MODE_PRIVATE);
        // Header rows come first in the list; for example, with one header, account 0 sits at
        // position 1.
        int offset = list.getHeaderViewsCount();
        for (int i = 0; i < accounts.size(); i++) {
            list.setItemChecked(i + offset, prefs.getBoolean(accounts.get(i), false));
        }
    }

    /**
     * Stores each account's check state, and the google contacts setting as 1 when any account is
     * checked. Returns whether any is.
     */
    static boolean saveSelection(Context context, ListView list, List<String> accounts) {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        int offset = list.getHeaderViewsCount();
        SharedPreferences.Editor editor = context.getSharedPreferences(GOOGLE_CONTACTS_PREFS, Context.MODE_PRIVATE)
                .edit();
        boolean anyChecked = false;
        for (int i = 0; i < accounts.size(); i++) {
            // A null array counts every account as unchecked; positions are shifted past the
            // header, as in showAccounts.
            boolean isChecked = checked != null && checked.get(i + offset);
            editor.putBoolean(accounts.get(i), isChecked);
            // Any one checked account makes the setting 1. For example, two accounts with only the
            // second checked store false and true, and the setting becomes 1.
            anyChecked |= isChecked;
        }
        // commit writes synchronously, so the stored choice is saved before the setting is
        // updated.
        editor.commit();
        ContentValues values = new ContentValues();
        values.put("name", "google.contacts.sync");
        values.put("value", anyChecked ? 1 : 0);
        // Written even when nothing changed, so a list with no accounts always turns the setting
        // off.
        Settings$SettingsTable.updateSettingByName(context.getContentResolver(), "google.contacts.sync", values);
        return anyChecked;
    }
}
